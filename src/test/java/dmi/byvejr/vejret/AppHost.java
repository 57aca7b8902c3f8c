/*
 * Gives the app's Robolectric tests a host that behaves like a fresh device process.
 * initWorkManager resets the statics that would otherwise carry over between tests: the job queue,
 * AppCompat's delegate list and night mode, and the WorkManager instance. startMain and
 * startMainController call it before they build the launcher activity. idleUntil drives the main
 * looper in a polling loop while background threads finish. The other helpers answer for the
 * system: a picked postal code, a location fix and a lookup of a scheduled alarm. JobQueue records
 * each enqueued job with its work in two static lists, which runAll drains and clear empties.
 */
package dmi.byvejr.vejret;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the host's part, as Robolectric plays it for the app (no app logic here).
 * The stand-in servers of stubs/server are started by surefire's listener before any test; the
 * shadows below are registered for every test in robolectric.properties.
 */
public final class AppHost {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private AppHost() {
    }

    /**
     * What a new process of the app starts with: a fresh WorkManager for this test's application, as
     * androidx.startup would make it, an empty job queue, and AppCompat's night mode and list of
     * activities unset (statics that would otherwise outlive the earlier tests' activities).
     */
    public static void initWorkManager() {
        // JobQueue keeps its jobs in static lists, so without this a job enqueued in an earlier
        // test would be run by the next runAll call.
        JobQueue.clear();
        try {
            // A field that cannot be found throws a ReflectiveOperationException, which is
            // rethrown unchecked, so every test that starts through this helper fails at once.
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
            Field nightMode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
            nightMode.setAccessible(true);
            // MODE_NIGHT_UNSPECIFIED puts the default night mode back, so a mode set by an earlier
            // test's activity does not leak into this one.
            nightMode.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Uses a default configuration. Its task executor is wrapped, and setDelegate makes
        // WorkManager.getInstance hand out this new instance rather than one left over from an
        // earlier test.
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /** The app's start: the launcher activity built and resumed. */
    public static DMIbyvejrActivity startMain() {
        // get() returns the activity after setup has taken it through create, start and resume.
        return startMainController().get();
    }

    /** The app's start, keeping the controller so the main screen can step aside for a started activity. */
    public static ActivityController<DMIbyvejrActivity> startMainController() {
        initWorkManager();
        // The reset has to come before buildActivity, so that anything the activity schedules
        // during setup reaches the new WorkManager and the empty job queue.
        return Robolectric.buildActivity(DMIbyvejrActivity.class).setup();
    }

    /** Runs the main looper while background threads work, until done holds. */
    public static void idleUntil(String what, BooleanSupplier done, long timeoutMillis) {
        // Sets a wall-clock deadline. done is checked after each idle and before the deadline, so
        // a condition that already holds returns even with a timeout of 0. A timeout of 60000
        // allows up to 60 s of passes about 25 ms apart. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Each pass runs the main-thread tasks that background threads have posted since the
            // last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The sleep gives background threads time to work instead of spinning the CPU.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The postal code picked in GetCity's list, as the system hands the result back to the main screen. */
    public static void pickPostalCode(DMIbyvejrActivity activity, String number, String name) {
        // Hands action -2 straight to the main screen's chooser listener, as if an item had been
        // clicked. The next line expects this to have started an activity for result; if nothing
        // was started, pick is null and pick.intent fails.
        activity.ChooseListener.onFinishChooseDialog(-2, activity.weatherData);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // GetCity is never built, so the result carries only the two extras the main screen reads:
        // the number and the name.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("dmi.byvejr.vejret.enteredNumber", number).putExtra("dmi.byvejr.vejret.enteredName", name));
    }

    /** The device at this position, with location permission granted. */
    public static void standAt(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the fix is simulated, so the app's permission check
        // passes when the location arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // Stamps the fix with the current time; without setTime it would carry time 0.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    /** The alarm the context set for that receiver, or null (Robolectric keeps alarms per context). */
    public static ShadowAlarmManager.ScheduledAlarm alarmOf(Context context, Class<?> receiver) {
        // Looks only at alarms set on this context's AlarmManager and returns the first whose
        // PendingIntent names the receiver's class. Every scheduled alarm's saved intent must name
        // a component, because getComponent() is read without a null check.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        return null;
    }

    /**
     * The host's geocoder: no backend service, so a name lookup answers null as documented
     * (Robolectric's own times out after 15 s at sdk 35).
     */
    @Implements(Geocoder.class)
    public static class NoGeocoderBackend {
        /**
         * maxResults is ignored, and every name lookup gives null instead of an empty list.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return null;
        }
    }

    /**
     * The system's job queue: Robolectric's JobScheduler, which also keeps the work each
     * enqueueWork hands in; runAll() then does what the system does with it (creates the job's
     * service and hands it the work).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * jobs and work are parallel lists, where work entry i belongs to jobs entry i. enqueue
         * appends to both, runAll removes index 0 from both, and clear empties both, so the two
         * lists always have the same length.
         */
        private static final List<JobInfo> jobs = new ArrayList<>();
        private static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Only enqueue with a work item is shadowed here, so jobs scheduled without work are
            // not recorded. super still runs, which keeps Robolectric's own pending list and
            // return value.
            jobs.add(job);
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }

        /** The services of the jobs waiting, in order. */
        public static List<String> waiting() {
            // For a service in the app's package, the short name is the class name with the
            // package cut to a leading dot. A job enqueued twice appears twice.
            List<String> names = new ArrayList<>();
            for (JobInfo job : jobs) names.add(job.getService().getShortClassName());
            return names;
        }

        /** Runs every waiting job's work in its service, as the system does, and ends the job. */
        public static void runAll() throws Exception {
            // A while loop is used rather than for-each because onHandleWork may enqueue more work
            // during the run. enqueue appends that work, this loop then runs it too, and a
            // for-each would throw ConcurrentModificationException.
            while (!jobs.isEmpty()) {
                JobInfo job = jobs.remove(0);
                Intent intent = work.remove(0);
                // asSubclass throws ClassCastException when the job's class is not a Service.
                Class<? extends Service> cls = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
                // create() runs only onCreate, and the work is handed in directly below, not
                // through onStartCommand.
                ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
                // getDeclaredMethod finds onHandleWork only when the service class declares it
                // itself. Exceptions thrown inside it come out wrapped as
                // InvocationTargetException through the throws clause.
                Method onHandleWork = cls.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service.get(), intent);
                service.destroy();
                // Cancelling after destroy drops the job from Robolectric's pending list, as the
                // system does when a job's work is finished.
                RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancel(job.getId());
            }
        }

        /**
         * Called from initWorkManager at the start of each test.
         */
        public static void clear() {
            jobs.clear();
            work.clear();
        }
    }
}
