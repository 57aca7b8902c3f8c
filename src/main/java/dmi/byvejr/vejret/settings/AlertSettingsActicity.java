/*
 * Shows the alert settings fragment in place of this activity's content, handing it the
 * weatherData field inherited from BaseActivity.
 */
package dmi.byvejr.vejret.settings;

import android.os.Bundle;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.mobileservices.BaseActivity;

/**
 * Hosts the alert settings. The fragment takes this activity's WeatherData, so it is made anew
 * on every create; one restored by the system would have none.
 */
public class AlertSettingsActicity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.MyCustomTheme);
        // Uses replace rather than add, so a fragment already in the content view is swapped out
        // instead of stacked under the new one.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AlertSettingsFragment(weatherData))
                .commit();
    }
}
