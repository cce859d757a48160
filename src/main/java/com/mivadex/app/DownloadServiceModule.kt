/*
 * Lets JS control DownloadService and receive its notification button events. show, update and
 * stop send intents that the service handles in onStartCommand. When the user taps Pause or
 * Cancel, the service calls emit, which finds the most recent module through a weak reference and
 * sends a DownloadServiceAction event. postOutcome and cancelOutcome manage a separate one-off
 * result notification with its own channel and ID.
 */
package com.mivadex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

/**
 * React Native bridge for [DownloadService].
 *
 * Exposes `show()`, `update()`, and `stop()` to JS so the Android
 * Foreground Service can be started, updated and stopped dynamically.
 */
class DownloadServiceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val EVENT = "DownloadServiceAction"
        private const val RESULT_CHANNEL_ID = "download_results"
        private const val RESULT_NOTIFICATION_ID = 1003

        // Weak reference so the companion doesn't keep the module alive
        private var instance: WeakReference<DownloadServiceModule>? = null

        /**
         * Called from DownloadService to deliver notification action events.
         */
        fun emit(action: String) {
            // Events are dropped without notice if the module has been collected or React has no
            // active instance.
            instance?.get()?.let { module ->
                val ctx = module.reactApplicationContext
                if (!ctx.hasActiveReactInstance()) return
                val map = Arguments.createMap()
                map.putString("action", action)
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(EVENT, map)
            }
        }
    }

    init {
        // The most recently built module replaces the previous target of emit.
        instance = WeakReference(this)
    }

    override fun getName(): String = "DownloadServiceModule"

    /**
     * With null options, only the action is set, and the service falls back to empty text and
     * progress 0.
     */
    private fun serviceIntent(action: String, options: ReadableMap?) =
        Intent(reactApplicationContext, DownloadService::class.java).apply {
            this.action = action
            options?.let {
                putExtra("title", it.getString("title"))
                putExtra("body", it.getString("body"))
                // A missing progress key becomes 0, which the service shows as an indeterminate
                // bar.
                putExtra("progress", if (it.hasKey("progress")) it.getInt("progress") else 0)
                if (it.hasKey("pauseLabel")) putExtra("pauseLabel", it.getString("pauseLabel"))
                if (it.hasKey("cancelLabel")) putExtra("cancelLabel", it.getString("cancelLabel"))
                if (it.hasKey("channelName")) putExtra("channelName", it.getString("channelName"))
            }
        }

    /**
     * On API 26 and later, startForegroundService obliges the service to call startForeground soon
     * after, and the START branch does this. Start failures, such as platform limits on starting
     * from the background, resolve false instead of rejecting.
     */
    @ReactMethod
    fun show(options: ReadableMap, promise: Promise) {
        try {
            val intent = serviceIntent(DownloadService.ACTION_START, options)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.startForegroundService(intent)
            } else {
                reactApplicationContext.startService(intent)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w("DownloadService", "Could not start the download service", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun update(options: ReadableMap) {
        try {
            reactApplicationContext.startService(serviceIntent(DownloadService.ACTION_UPDATE, options))
        } catch (e: Exception) {
            Log.w("DownloadService", "Could not update the download service", e)
        }
    }

    @ReactMethod
    fun stop() {
        try {
            val intent = Intent(reactApplicationContext, DownloadService::class.java)
            reactApplicationContext.stopService(intent)
        } catch (e: Exception) {
            Log.e("DownloadService", "Failed to stop service", e)
        }
    }

    /**
     * Show a one-off result notification on the "download_results" channel.
     */
    @ReactMethod
    fun postOutcome(options: ReadableMap) {
        try {
            // Respect the user's global disable toggle
            val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
            // If the user has turned off notifications for the app, nothing is posted at all.
            if (!notificationManager.areNotificationsEnabled()) return

            val systemManager = reactApplicationContext.getSystemService(NotificationManager::class.java)

            // Ensure the "download_results" channel exists (no-op if already created)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_DEFAULT, unlike the service's silent LOW channel, lets the result
                // alert the user.
                val channel = NotificationChannel(
                    RESULT_CHANNEL_ID,
                    options.getString("channelName") ?: "Downloads",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                systemManager.createNotificationChannel(channel)
            }

            // The notification ID doubles as the request code, which keeps this PendingIntent
            // apart from the service's code 0.
            val contentIntent = PendingIntent.getActivity(
                reactApplicationContext,
                RESULT_NOTIFICATION_ID,
                Intent(reactApplicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            val detail = options.getString("body") ?: ""
            val notification = NotificationCompat.Builder(reactApplicationContext, RESULT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(options.getString("title") ?: "")
                .setContentText(detail)
                .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .build()

            systemManager.notify(RESULT_NOTIFICATION_ID, notification)
        } catch (e: RuntimeException) {
            Log.w("DownloadService", "Could not post the outcome", e)
        }
    }

    @ReactMethod
    fun cancelOutcome() {
        try {
            val systemManager = reactApplicationContext.getSystemService(NotificationManager::class.java)
            systemManager.cancel(RESULT_NOTIFICATION_ID)
        } catch (e: RuntimeException) {
            // Best effort; failures are ignored
        }
    }

    /**
     * NativeEventEmitter calls this and removeListeners. Events are sent regardless of how many
     * listeners are registered.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Required for NativeEventEmitter — no additional state needed
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for NativeEventEmitter — no additional state needed
    }
}
