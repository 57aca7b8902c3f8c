/*
 * Drives the main activity through picking a postal code, then waits for the sun times and the
 * forecast and prints what the screen shows: the title, tabs, drawer items, city, sun text and the
 * first three forecast hours. Then it draws the window's decor view into a bitmap and writes it as
 * a PNG under target.
 */
package dmi.byvejr.vejret;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): Robolectric hosts the app with the stand-in servers running; a user
 * picks 8000 Aarhus C, and this prints what the main screen shows and saves a PNG of the window.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        DMIbyvejrActivity activity = AppHost.startMain();
        AppHost.pickPostalCode(activity, "8000", "Aarhus C");
        TextView sunset = activity.findViewById(R.id.sunset);
        // The sunset text is filled in asynchronously, so reading it before it is non-empty would
        // print an empty sun line.
        AppHost.idleUntil("the sun times", () -> sunset.getText().length() > 0, 60000);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) System.out.println("Tab: " + tabs.getTabAt(i).getText());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < drawer.getMenu().size(); i++) System.out.println("Drawer: " + drawer.getMenu().getItem(i).getTitle());
        System.out.println("City: " + activity.weatherData.getCityOneName());
        System.out.println("Sun and moon: " + sunset.getText());
        // The forecast arrives separately from the sun times and getNewDmiData stays null until it
        // does, so this second wait must come before the parse below.
        AppHost.idleUntil("the DMI forecast", () -> activity.weatherData.getNewDmiData() != null, 60000);
        // Expects a top-level object holding a "timeserie" array; the loop below throws
        // JSONException, failing the run, if that array has fewer than three entries.
        org.json.JSONArray hours = new org.json.JSONObject(activity.weatherData.getNewDmiData()).getJSONArray("timeserie");
        for (int i = 0; i < 3; i++) {
            org.json.JSONObject hour = hours.getJSONObject(i);
            // get rather than getString prints temp and windSpeed as whatever JSON type they hold,
            // numbers included.
            System.out.println("Forecast: " + hour.getString("time") + "  " + hour.get("temp") + " °C  wind "
                    + hour.get("windSpeed") + " m/s");
        }

        View root = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; createBitmap throws if either dimension is
        // zero, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A relative path resolves against the working directory, so the target directory must
        // exist or FileOutputStream throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }
}
