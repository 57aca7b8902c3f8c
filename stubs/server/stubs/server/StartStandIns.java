/*
 * Starts WeatherServers when the test run begins.
 */
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in weather servers (WeatherServers) before the first test runs; surefire
 * registers this listener, so `mvn test` needs nothing else running.
 */
public class StartStandIns extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        WeatherServers.start();
    }
}
