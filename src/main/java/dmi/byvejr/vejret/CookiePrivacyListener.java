/*
 * Handles a dialog button that opens the privacy policy page, after first storing isFirstRun as
 * true in the given preferences.
 */
package dmi.byvejr.vejret;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

class CookiePrivacyListener implements DialogInterface.OnClickListener {
	final DMIbyvejrActivity activity;
	final SharedPreferences prefs;
	
	CookiePrivacyListener(final DMIbyvejrActivity activity, final SharedPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
	}
	
	public void onClick(DialogInterface dialogInterface, int which) {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://developer.example/privatlivspolitik"));
		// Keeps isFirstRun true before opening the privacy policy, so the first-run path in
		// onResume runs again on the next resume.
		this.prefs.edit().putBoolean("isFirstRun", true).apply();
		// The link goes through weatherData.openLink, which receives both the address and a ready
		// VIEW intent for it.
		this.activity.weatherData.openLink("https://developer.example/privatlivspolitik", intent);
	}
}
