package dmi.byvejr.vejret;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the host's part, as Robolectric plays it for the app (no app logic here).
 * The stand-in servers of stubs/server are started by surefire's listener before any test.
 */
public final class AppHost {
    private AppHost() {
    }

    /** A fresh WorkManager for this test's application, as androidx.startup would make it. */
    public static void initWorkManager() {
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /** The app's start: the launcher activity built and resumed. */
    public static DMIbyvejrActivity startMain() {
        initWorkManager();
        return Robolectric.buildActivity(DMIbyvejrActivity.class).setup().get();
    }

    /** Runs the main looper while background threads work, until done holds. */
    public static void idleUntil(String what, BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The postal code picked in GetCity's list, as the system hands the result back to the main screen. */
    public static void pickPostalCode(DMIbyvejrActivity activity, String number, String name) {
        activity.ChooseListener.onFinishChooseDialog(-2, activity.weatherData);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("dmi.byvejr.vejret.enteredNumber", number).putExtra("dmi.byvejr.vejret.enteredName", name));
    }
}
