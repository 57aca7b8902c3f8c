/*
 * Performs one-time SDK start-up on a background Runnable: it starts the data recorder on every
 * run, and only the first run with the SDK enabled also sets up crash reporting, the core
 * configuration, triggers and the task schedule. The callback runs afterwards in every case that
 * does not throw.
 */
package com.raltatia

class InitialisationTask(
    private val serviceLocator: ServiceLocator,
    private val name: String,
    private val callback: () -> Unit,
) : Runnable {
    override fun run() {
        val isSdkEnabled = SdkController.isSdkEnabled(serviceLocator.context())
        serviceLocator.dataRecorder().start()
        // compareAndSet lets only one run perform setup, even when several tasks race on the
        // shared flag.
        if (isSdkEnabled && serviceLocator.isInitialised.compareAndSet(false, true)) {
            val sdk = ServiceLocator2.instance
            sdk.crashReporter().initialise(name)
            if (sdk._crashCatcher == null) {
                sdk._crashCatcher = CrashCatcher(sdk.crashReporter())
            }
            val crashCatcher = sdk._crashCatcher
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property _crashCatcher has not been initialized",
                )
            // Replaces the process-wide uncaught exception handler with the crash catcher.
            Thread.setDefaultUncaughtExceptionHandler(crashCatcher::handleUncaughtException)
            val coreConfig = sdk.coreConfigFactory().create(name)
            sdk.coreInitialiser().initialise(coreConfig)
            serviceLocator.triggerManager()
            serviceLocator.triggerManager().initialise()
            serviceLocator.taskScheduler().checkSchedule(false)
        }

        callback()
    }
}
