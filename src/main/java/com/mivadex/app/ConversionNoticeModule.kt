/*
 * Lets JS control ConversionService and receive its notification events. show and stop send
 * intents that the service handles in onStartCommand; the first show after a stop starts the
 * service in the foreground and later ones update it. When the user taps Pause, Resume or Cancel,
 * the service calls emit, which finds the most recent module through a weak reference and sends a
 * ConversionNoticeAction event with the batch id. A tap on the notification opens MainActivity
 * through openAppIntent, and the module emits its action when the activity receives it.
 */
package com.mivadex.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

/**
 * React Native bridge for [ConversionService].
 */
class ConversionNoticeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        const val EVENT = "ConversionNoticeAction"
        private const val EXTRA_ACTION = "conversionNoticeAction"
        private const val EXTRA_BATCH_ID = "batchId"
        private val STRING_EXTRAS = listOf("channelName", "batchId", "title", "body", "pauseLabel", "resumeLabel", "cancelLabel")

        // Weak reference so the companion doesn't keep the module alive
        private var instance: WeakReference<ConversionNoticeModule>? = null

        /**
         * Called from ConversionService and MainActivity's intents to deliver notification events.
         */
        fun emit(action: String, batchId: String) {
            // Events are dropped without notice if the module has been collected or React has no
            // active instance.
            instance?.get()?.let { module ->
                val ctx = module.reactApplicationContext
                if (!ctx.hasActiveReactInstance()) return
                val map = Arguments.createMap()
                map.putString("action", action)
                map.putString("batchId", batchId)
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(EVENT, map)
            }
        }

        /**
         * The notification's content intent: opens MainActivity, which hands the action and batch
         * id back to the module as a new intent.
         */
        fun openAppIntent(context: Context, action: String, batchId: String): PendingIntent =
            PendingIntent.getActivity(
                context,
                ConversionService.NOTIFICATION_ID,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_ACTION, action)
                    .putExtra(EXTRA_BATCH_ID, batchId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }

    private val starts = ConversionServiceStarts()

    init {
        // The most recently built module replaces the previous target of emit.
        instance = WeakReference(this)
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "ConversionNoticeModule"

    /**
     * Only the keys JS gave become extras, so the service falls back to its own defaults for the
     * rest. Start failures resolve false instead of rejecting.
     */
    @ReactMethod
    fun show(options: ReadableMap, promise: Promise) {
        try {
            val intent = Intent(reactApplicationContext, ConversionService::class.java)
                .setAction(ConversionService.ACTION_SHOW)
            STRING_EXTRAS.filter(options::hasKey).forEach { intent.putExtra(it, options.getString(it)) }
            if (options.hasKey("progress")) intent.putExtra("progress", options.getInt("progress"))
            if (options.hasKey("paused")) intent.putExtra("paused", options.getBoolean("paused"))
            options.getArray("lines")?.let { lines ->
                intent.putStringArrayListExtra("lines", ArrayList((0 until lines.size()).map(lines::getString)))
            }
            starts.show(
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        reactApplicationContext.startForegroundService(intent)
                    } else {
                        reactApplicationContext.startService(intent)
                    }
                },
                // A repeat show is delivered to the running service as an update.
                { reactApplicationContext.startService(intent) },
            )
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w("ConversionService", "Could not start the conversion service", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stop() {
        starts.reset()
        try {
            reactApplicationContext.startService(
                Intent(reactApplicationContext, ConversionService::class.java)
                    .setAction(ConversionService.ACTION_STOP)
            )
        } catch (e: Exception) {
            Log.e("ConversionService", "Failed to stop service", e)
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onNewIntent(intent: Intent) {
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        emit(action, intent.getStringExtra(EXTRA_BATCH_ID) ?: "")
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Required for NativeEventEmitter — no additional state needed
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for NativeEventEmitter — no additional state needed
    }
}
