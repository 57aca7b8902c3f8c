/*
 * Splits one client key between the Raltatia SDK, driven through SdkController, and the analytics
 * SDK. The split happens once, in initialize, and is kept in the two key fields, which later
 * decide what version reports. Analytics start-up runs on its own thread in this order: it may
 * register a one-shot completion receiver, then it initializes the analytics SDK, then it posts a
 * resettable-id task. Start, stop and forget requests reach both sides, with the Raltatia side
 * handled before analytics. Analytics is never started in the SDK process.
 */
package com.raltatia.sdk.domain

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.raltatia.BundleExtras
import com.raltatia.ForgetResettableIdTask
import com.raltatia.RightToBeForgottenApi
import com.raltatia.ResettableIdTask
import com.raltatia.SdkController
import com.raltatia.ServiceLocator2
import com.raltatia.TaskQueue
import com.raltatia.TimeUtils
import com.raltatia.sdk.data.rtbf.OnForgetResettableIdListener
import com.raltatia.sdk.data.task.ExecutionType
import com.raltatia.sdk.data.task.JobSchedulerTaskExecutorService
import com.raltatia.sdk.data.task.TaskSdkService
import com.raltatia.sdk.framework.AnalyticsSDK
import com.raltatia.sdk.framework.SDKFactory
import com.raltatia.sdk.framework.TUException

/**
 * Entry point for two SDKs: the Raltatia SDK run through SdkController, and the analytics SDK
 * from SDKFactory. Which of them start depends on the key given to initialize.
 */
object RaltatiaSdk {

    private const val TAG = "RaltatiaSdk"
    private const val API_KEY_NOT_INITIALIZED = "API KEY NOT INITIALIZED"
    private val osSdk = SdkController.instance
    /**
     * Both keys stay null until initialize runs, and a blank key is treated as unset by
     * isOsApiKeyInitialized and isAnalyticsApiKeyInitialized.
     */
    private var osApikey: String? = null
    private var analyticsApiKey: String? = null
    private val analyticsSDK: AnalyticsSDK = SDKFactory.getTheSDK()
    const val INITIALIZATION_COMPLETE_ACTION = "SdkInitializationComplete"
    /**
     * Stops the completion receiver from being registered twice. unregisterAnalyticsReceiver
     * clears it, so a later initialize can register the receiver again.
     */
    private var analyticsInitializationReceiverRegistered = false

    @JvmStatic
    fun initialize(context: Context, clientKey: String) {
        val applicationContext = context.applicationContext
        // The config is null if the application context is not an Application or if building the
        // config throws. In that case hasOsKey is false and the whole clientKey goes to analytics.
        val config = try {
            val app = applicationContext as Application
            // The first Application stored wins, because later calls keep the existing one. The
            // same guard appears before every use of ServiceLocator2 in these files.
            ServiceLocator2.instance.apply {
                if (application == null) {
                    application = app
                }
            }
            ServiceLocator2.instance.apiConfigBuilder().withKey(clientKey).config
        } catch (e: Exception) {
            e.localizedMessage
            null
        }
        // A client key carrying an Raltatia key is used for both SDKs, otherwise only for analytics
        val hasOsKey = !config?.osKey.isNullOrBlank()
        // For example, if the key's config has a non-blank osKey, osApikey becomes the full
        // clientKey and analyticsApiKey becomes config.analyticsKey. If that analyticsKey is null
        // or blank, analytics is skipped.
        osApikey = if (hasOsKey) clientKey else null
        analyticsApiKey = if (hasOsKey) config?.analyticsKey else clientKey
        // Analytics is never initialised in the SDK's own process. The Raltatia side gets its
        // key in every process.
        val isSdkProcess: Boolean = isSdkProcess(applicationContext)
        if (isOsApiKeyInitialized()) {
            osApikey?.let { initializeRaltatiaSdk(applicationContext, it) }
        }
        if (isAnalyticsApiKeyInitialized() && !isSdkProcess) {
            analyticsApiKey?.let { initializeAnalyticsSdk(applicationContext, it) }
        }
    }

    private fun initializeRaltatiaSdk(applicationContext: Context, osApikey: String) {
        SdkController.instance.initialize(applicationContext, osApikey)
    }

    private fun initializeAnalyticsSdk(applicationContext: Context, analyticsApiKey: String) {
        // Only TUException is caught. If initialize throws it, setAnalyticsResettableId is skipped
        // for this start-up.
        val thread = Thread {
            try {
                registerAnalyticsReceiverIfNeeded(applicationContext)
                analyticsSDK.initialize(applicationContext, analyticsApiKey)
                setAnalyticsResettableId(applicationContext)
            } catch (e: TUException) {
                e.exception
            }
        }
        thread.start()
    }

    private fun registerAnalyticsReceiverIfNeeded(applicationContext: Context) {
        val analyticsDataCollectionEnabled =
            analyticsSDK.isDataCollectionEnabled(applicationContext)
        // The receiver is needed only when Raltatia collection is on and analytics collection is
        // off. When the completion broadcast arrives, analytics collection is started to match.
        if (!analyticsDataCollectionEnabled && isDataCollectionEnabled(applicationContext)) {
            registerAnalyticsReceiver(applicationContext)
        }
    }

    private fun registerAnalyticsReceiver(applicationContext: Context) {
        // Because the flag is set before the registration call, repeated calls do nothing until
        // unregisterAnalyticsReceiver runs.
        if (!analyticsInitializationReceiverRegistered) {
            analyticsInitializationReceiverRegistered = true
            val intentFilter = IntentFilter(INITIALIZATION_COMPLETE_ACTION)
            analyticsSDK.registerReceiver(
                applicationContext,
                initializationCompleteReceiver,
                intentFilter
            )
        }
    }

    private fun unregisterAnalyticsReceiver(applicationContext: Context) {
        analyticsSDK.unRegisterReceiver(
            applicationContext,
            initializationCompleteReceiver
        )
        analyticsInitializationReceiverRegistered = false
    }

    /**
     * Raltatia collection is checked again when the broadcast arrives, because it may have been
     * stopped since the receiver was registered. The receiver unregisters itself at once, so it
     * handles at most one broadcast per registration.
     */
    private val initializationCompleteReceiver: BroadcastReceiver = object :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val thread = Thread {
                if (isDataCollectionEnabled(context)) {
                    startAnalyticsSdk(context)
                }
            }
            thread.start()
            unregisterAnalyticsReceiver(context)
        }
    }

    /**
     * The id comes from SdkController. Posting the task at the front makes it run ahead of tasks
     * already queued.
     */
    private fun setAnalyticsResettableId(applicationContext: Context) {
        val context = applicationContext.applicationContext
        val resettableId = getResettableId(applicationContext)
        val task = ResettableIdTask(context, resettableId)
        TaskQueue.postTaskAtFrontOfQueue(task)
    }

    @Throws(TUException::class)
    private fun stopAnalyticsSdk(context: Context) {
        analyticsSDK.stopDataCollection(context)
    }

    /**
     * This repeats the process check made in initialize, so calls from startDataCollection or from
     * the receiver do nothing in the SDK process.
     */
    private fun startAnalyticsSdk(context: Context) {
        val isSdkProcess = isSdkProcess(context.applicationContext)
        if (!isSdkProcess) {
            analyticsSDK.startDataCollection(context.applicationContext)
        }
    }

    @JvmStatic
    val version: String
        get() {
            // Gives one label per set of keys: Raltatia only, analytics only
            // (AnalyticsSDK.VERSION), both, or API_KEY_NOT_INITIALIZED when neither key is set.
            return when (isOsApiKeyInitialized() && !isAnalyticsApiKeyInitialized()) {
                true -> "82.5.6"
                false -> when (!isOsApiKeyInitialized() && isAnalyticsApiKeyInitialized()) {
                    true -> AnalyticsSDK.VERSION
                    false -> when (isOsApiKeyInitialized() && isAnalyticsApiKeyInitialized()) {
                        true -> "82.5.6t"
                        false -> API_KEY_NOT_INITIALIZED
                    }
                }
            }
        }

    /**
     * The running state is read only from the analytics SDK.
     */
    @JvmStatic
    fun getRunningState(context: Context): String {
        val applicationContext = context.applicationContext
        return analyticsSDK.getRunningState(applicationContext)
    }

    /* ------------------------------------- RaltatiaSdk ------------------------------------ */
    @JvmStatic
    fun startDataCollection(context: Context) {
        // A SET_CONSENT task with CONSENT_GIVEN=true is sent only when the Raltatia SDK is
        // enabled and its collection is off. Analytics collection is started either way, outside
        // the SDK process.
        val applicationContext = context.applicationContext
        // When SdkController reports the SDK disabled, no consent task is sent and only analytics
        // is started.
        if (SdkController.instance.isEnabled) {
            val app = applicationContext.applicationContext as Application
            ServiceLocator2.instance.apply {
                if (application == null) {
                    application = app
                }
            }
            RaltatiaSdkInternal.isSdkEnabled()
            if (!SdkController.instance.isDataCollectionEnabled(applicationContext)) {
                val bundle = Bundle().apply {
                    BundleExtras.putExecutionType(this, ExecutionType.SET_CONSENT)
                    putBoolean("CONSENT_GIVEN", true)
                }
                val consentApp = applicationContext.applicationContext as Application
                ServiceLocator2.instance.apply {
                    if (application == null) {
                        application = consentApp
                    }
                }
                // The task goes through JobScheduler when jobSchedulerConfig enables it. Otherwise
                // it is sent as an intent to TaskSdkService. RaltatiaSdkInternal dispatches its
                // tasks the same way.
                if (ServiceLocator2.instance.jobSchedulerConfig().isJobSchedulerEnabled()) {
                    JobSchedulerTaskExecutorService.scheduleTaskToQueue(applicationContext, bundle)
                } else {
                    applicationContext.startService(TaskSdkService.getIntent(applicationContext, bundle))
                }
            }
        }
        startAnalyticsSdk(context)
    }

    /**
     * Only the Raltatia side's state is reported. The analytics receiver logic relies on it to
     * decide whether analytics should follow.
     */
    @JvmStatic
    fun isDataCollectionEnabled(context: Context): Boolean {
        return SdkController.instance.isDataCollectionEnabled(context.applicationContext)
    }

    @Throws(TUException::class)
    @JvmStatic
    fun stopDataCollection(context: Context) {
        val applicationContext = context.applicationContext
        // Raltatia is stopped first. If stopping analytics throws TUException, the Raltatia
        // stop has already been requested.
        SdkController.instance.stopDataCollection(applicationContext)
        stopAnalyticsSdk(context.applicationContext)

    }

    /* ------------------------------------- RTBF ------------------------------------ */

    @Throws(TUException::class)
    @JvmStatic
    fun requestToForgetCurrentResettableId(
        context: Context,
        listener: OnForgetResettableIdListener?
    ) {
        // The forget request is sent before analytics is stopped. If stopAnalyticsSdk throws
        // TUException, the forget task has already been submitted.
        requestToForgetRaltatiaUid(context, listener)
        stopAnalyticsSdk(context.applicationContext)
    }

    @JvmStatic
    private fun requestToForgetRaltatiaUid(
        context: Context,
        listener: OnForgetResettableIdListener?
    ) {
        // The wrapper forwards the result to the caller's listener, which may be null. With a null
        // listener the result is simply dropped.
        val wrappedListener = object : OnForgetResettableIdListener {
            override fun onForgetResettableId(result: Boolean) {
                listener?.onForgetResettableId(result)
            }
        }

        val applicationContext = context.applicationContext
        // When the Raltatia SDK is disabled, no request is sent and the listener gets true at
        // once.
        if (!SdkController.instance.isEnabled) {
            wrappedListener.onForgetResettableId(true)
            return
        }
        val app = applicationContext.applicationContext as Application
        ServiceLocator2.instance.apply {
            if (application == null) {
                application = app
            }
        }
        // The request carries the value from deviceIdTimeProvider, the package name as app id, and
        // a timestamp from TimeUtils.
        var SSAID: String = ServiceLocator2.instance.deviceIdTimeProvider().deviceIdTime()
        val appId: String = applicationContext.packageName
        val observedTimestamp = TimeUtils.timestamp(applicationContext)
        // The RightToBeForgottenApi is created once, from the locator's executor and retry policy,
        // and then stored in ServiceLocator2 for reuse.
        if (ServiceLocator2.instance.rightToBeForgottenApi == null) {
            ServiceLocator2.instance.rightToBeForgottenApi = RightToBeForgottenApi(
                ServiceLocator2.instance.executor(),
                ServiceLocator2.instance.retryPolicy()
            )
        }
        val rightToBeForgottenApi = ServiceLocator2.instance.rightToBeForgottenApi!!
        val config = rightToBeForgottenApi.apiConfigProvider.get()
        // A missing config or missing fields become empty strings, so the task is always built
        // with non-null values.
        val achillesID = config?.resettableSecret ?: ""
        val osKey = config?.clientSecret ?: ""
        val osKeyAlt = config?.clientSecretAlt ?: ""
        wrappedListener.toString()
        // The task is handed to the API's own executor, and its result reaches the caller only
        // through wrappedListener.
        rightToBeForgottenApi.executor.execute(
            ForgetResettableIdTask(
                rightToBeForgottenApi, SSAID, osKey, osKeyAlt, appId, observedTimestamp, achillesID, wrappedListener
            )
        )
        // Raltatia collection is stopped straight after the task is handed off, without waiting
        // for the forget result.
        SdkController.instance.stopDataCollection(applicationContext)
    }

    @JvmStatic
    fun isSdkProcess(context: Context): Boolean {
        val applicationContext = context.applicationContext
        return SdkController.instance.isSdkProcess(applicationContext)
    }

    @JvmStatic
    fun getResettableId(context: Context): String {
        return SdkController.instance.getResettableId(context.applicationContext)
    }

    /**
     * A null, empty or whitespace-only key counts as not initialized.
     */
    private fun isAnalyticsApiKeyInitialized(): Boolean =
        !analyticsApiKey.isNullOrBlank()

    private fun isOsApiKeyInitialized(): Boolean =
        !osApikey.isNullOrBlank()
}
