/*
 * Starts the Raltatia side and sends it start and stop requests as tasks. initialiseInternal first
 * does nothing in processes that processInfo does not allow, then branches on the process. In the
 * app process it queues an INITIALISE_SDK task with the key and adds lifecycle observers. In the
 * SDK process it runs InitialisationTask once, and the task's completion callback,
 * serviceLocatorInitialised, may request collection and then starts the initialisation manager.
 * Every task goes through JobScheduler or TaskSdkService according to jobSchedulerConfig.
 */
package com.raltatia.sdk.domain

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.raltatia.AppLifecycleObserver
import com.raltatia.BundleExtras
import com.raltatia.InitialisationTask
import com.raltatia.ProcessLifecycleObserver
import com.raltatia.SdkController
import com.raltatia.ServiceLocator2
import com.raltatia.sdk.data.task.ExecutionType
import com.raltatia.sdk.data.task.JobSchedulerTaskExecutorService
import com.raltatia.sdk.data.task.TaskSdkService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the Raltatia side according to the current process. The app process sends an
 * INITIALISE_SDK task carrying the key. The SDK process runs InitialisationTask itself.
 */
object RaltatiaSdkInternal {

    private const val TAG = "RaltatiaSdkInternal"
    /**
     * Guards InitialisationTask within one SDK process. Nothing in this object resets it.
     */
    private val _isInitialised = AtomicBoolean(false)

    /**
     * @param apiConfigSecret client API key
     */
    fun initialiseInternal(context: Context, apiConfigSecret: String) {

        val applicationContext = context.applicationContext
        val app = applicationContext as Application
        ServiceLocator2.instance.apply {
            if (application == null) {
                application = app
            }
        }
        // Disallowed processes return here, so nothing is queued and no observers are added.
        if (!ServiceLocator2.instance.processInfo().isAllowed()) {
            return
        }

        // A process that is neither the app process nor the SDK process falls through both
        // branches and does nothing.
        if (isAppProcess()) {
            val bundle: Bundle = Bundle().apply {
                BundleExtras.putExecutionType(this, ExecutionType.INITIALISE_SDK)
                putString("API_KEY", apiConfigSecret)
            }
            val osContext = context.applicationContext as Application
            ServiceLocator2.instance.apply {
                if (application == null) {
                    application = osContext
                }
            }
            if (ServiceLocator2.instance.jobSchedulerConfig().isJobSchedulerEnabled()) {
                JobSchedulerTaskExecutorService.scheduleTaskToQueue(context, bundle)
            } else {
                val intent = TaskSdkService.getIntent(context, bundle)
                context.startService(intent)
            }
            // The lifecycle observers are registered only in the app process, after the task has
            // been dispatched.
            registerAppLifecycleOwner(lifecycleListener = ServiceLocator2.instance.lifecycleListener())

        } else if (SdkController.instance.isSdkProcess(context)) {
            // On the first call the flag goes from false to true and the task is submitted. Any
            // later call finds true and skips.
            if (_isInitialised.compareAndSet(false, true)) {
                val taskCompletionListener = { serviceLocatorInitialised(context) }
                // The task is submitted while holding the monitor of the ServiceLocator2 instance.
                synchronized(ServiceLocator2.instance) {
                    ServiceLocator2.instance.executor().execute(InitialisationTask(ServiceLocator2.instance, apiConfigSecret, taskCompletionListener))
                }
            }
        }
    }

    /**
     * Called when InitialisationTask completes. The collection request is queued before
     * initialisationManager is started.
     */
    internal fun serviceLocatorInitialised(context: Context) {
        if (SdkController.instance.isDataCollectionEnabled(context)) {
            startDataCollection(context)
        }
        ServiceLocator2.instance.initialisationManager().start()
    }

    /**
     * The process is the app process only when its current name equals the app process name given
     * by processInfo.
     */
    fun isAppProcess(): Boolean {
        val processInfo = ServiceLocator2.instance.processInfo()
        val currentProcessName = processInfo.currentProcessName()
        val appProcess = processInfo.appProcessName()
        return currentProcessName == appProcess
    }

    /**
     * Reads sdkSettings, which is not the same check as SdkController.isEnabled used in
     * RaltatiaSdk.
     */
    fun isSdkEnabled(): Boolean {
        return ServiceLocator2.instance.sdkSettings().isEnabled()
    }

    fun startDataCollection(context: Context) {
        // When the settings report the SDK disabled, no INITIALISE_TASKS task is queued.
        if (isSdkEnabled()) {
            val bundle = Bundle().apply {
                BundleExtras.putExecutionType(this, ExecutionType.INITIALISE_TASKS)
            }
            val applicationContext = context.applicationContext as Application
            ServiceLocator2.instance.apply {
                if (application == null) {
                    application = applicationContext
                }
            }
            if (ServiceLocator2.instance.jobSchedulerConfig().isJobSchedulerEnabled()) {
                JobSchedulerTaskExecutorService.scheduleTaskToQueue(context, bundle)
            } else {
                val intent = TaskSdkService.getIntent(context, bundle)
                context.startService(intent)

            }
        }
    }

    /**
     * Unlike startDataCollection, STOP_MONITORING is queued without checking whether the SDK is
     * enabled.
     */
    fun stopDataCollection(context: Context) {
        val bundle = Bundle().apply {
            BundleExtras.putExecutionType(this, ExecutionType.STOP_MONITORING)
        }
        val applicationContext = context.applicationContext as Application
        ServiceLocator2.instance.apply {
            if (application == null) {
                application = applicationContext
            }
        }
        if (ServiceLocator2.instance.jobSchedulerConfig().isJobSchedulerEnabled()) {
            JobSchedulerTaskExecutorService.scheduleTaskToQueue(context, bundle)
        } else
            context.startService(TaskSdkService.getIntent(context, bundle))
        // The lifecycle observer is removed after the stop task has been dispatched.
        unregisterAppLifecycleOwner(ServiceLocator2.instance.lifecycleListener())
    }

    private fun registerAppLifecycleOwner(lifecycleListener: ApplicationLifecycleListener) {
        // Both observers are built from the same process owner and listener. Any Error thrown
        // while adding them is caught, so initialiseInternal still returns normally.
        try {
            val lifecycleOwner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
            ServiceLocator2.instance.lifecycleRegistry().addObserver(
                ProcessLifecycleObserver(
                    lifecycleOwner,
                    lifecycleListener
                )
            )
            ServiceLocator2.instance.lifecycleRegistry().addObserver(
                AppLifecycleObserver(
                    lifecycleOwner,
                    lifecycleListener
                )
            )
        } catch (e: Error) {
            e.localizedMessage
        }
    }
    /**
     * Only a ProcessLifecycleObserver is passed to removeObserver here, and the
     * AppLifecycleObserver is left as it is. Errors are caught the same way as during
     * registration.
     */
    private fun unregisterAppLifecycleOwner(applicationLifecycleListener: ApplicationLifecycleListener) {
        try {
            val lifecycleOwner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
            ServiceLocator2.instance.lifecycleRegistry().removeObserver(
                ProcessLifecycleObserver(
                    lifecycleOwner,
                    applicationLifecycleListener
                )
            )
        } catch (e: Error) {
            e.localizedMessage
        }
    }
}
