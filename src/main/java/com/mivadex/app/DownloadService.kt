/*
 * Runs a foreground service whose ongoing progress notification and CPU and Wi-Fi locks keep batch
 * downloads alive while the app is in the background. DownloadServiceModule drives it with START
 * and UPDATE intents whose extras carry the notification text and progress. Each of those intents
 * acquires the locks, makes sure the channel exists and posts the notification again. Taps on
 * Pause or Cancel come back to onStartCommand through PendingIntents and are passed to JS by
 * DownloadServiceModule.emit. STOP, errors and platform timeouts all go through stopService. The
 * timedOut flag makes a timeout final for this service instance.
 */
package com.mivadex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

/**
 * DownloadService — Android Foreground Service that keeps batch downloads
 * running in the background.
 *
 * Uses raw [NotificationCompat] (from androidx.core) to post the ongoing
 * foreground service notification. Notification actions come back to this
 * service and are forwarded to JS through [DownloadServiceModule].
 */
class DownloadService : Service() {

    /**
     * Action strings are shared by onStartCommand, the module's intents and the notification's
     * PendingIntents, so a renamed value must change in all three places.
     */
    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "download_service"
        const val ACTION_START = "START"
        const val ACTION_UPDATE = "UPDATE"
        const val ACTION_PAUSE_ALL = "PAUSE_ALL"
        const val ACTION_CANCEL_ALL = "CANCEL_ALL"
        const val ACTION_STOP = "STOP"
    }

    /**
     * The flag is set only in onTimeout and never cleared here. A new service instance starts with
     * it false again.
     */
    private var timedOut = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Checking isHeld lets repeated UPDATE commands reuse the held locks instead of piling up new
     * ones. Turning off reference counting means one release frees each lock however often acquire
     * ran.
     */
    private fun acquireDownloadLocks() {
        try {
            if (wakeLock?.isHeld != true) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "9xconvert:DownloadWakeLock",
                ).apply {
                    setReferenceCounted(false)
                    // The wake lock expires on its own after 6 × 60 × 60 × 1000 = 21,600,000 ms,
                    // which is six hours.
                    acquire(6 * 60 * 60 * 1000L)
                }
            }
            if (wifiLock?.isHeld != true) {
                val wifiManager = applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiLock = wifiManager
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "9xconvert:DownloadWifiLock")
                    .apply {
                        setReferenceCounted(false)
                        acquire()
                    }
            }
        } catch (e: Exception) {
            // A lock failure is only logged, so the foreground notification is still posted
            // without the locks.
            Log.e("DownloadService", "Failed to acquire download locks", e)
        }
    }

    /**
     * Each release has its own try, so an error on the wake lock still lets the Wi-Fi lock be
     * released.
     */
    private fun releaseDownloadLocks() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: Exception) {
            Log.e("DownloadService", "Error releasing wake lock", e)
        }
        try {
            if (wifiLock?.isHeld == true) wifiLock?.release()
        } catch (e: Exception) {
            Log.e("DownloadService", "Error releasing Wi-Fi lock", e)
        }
    }

    /**
     * From API 34, startForeground must name a foreground service type, here dataSync. Older
     * releases use the two-argument form.
     */
    private fun startForegroundForDownload(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a foreground-service timeout, any command only tears the
        // service down instead of starting foreground work again.
        if (timedOut) {
            stopService()
            return START_NOT_STICKY
        }
        try {
            // A null intent or an unknown action falls to the else branch.
            when (intent?.action) {
                ACTION_STOP -> {
                    stopService()
                    return START_NOT_STICKY
                }
                ACTION_PAUSE_ALL -> {
                    DownloadServiceModule.emit("pauseAll")
                    return START_NOT_STICKY
                }
                ACTION_CANCEL_ALL -> {
                    DownloadServiceModule.emit("cancelAll")
                    return START_NOT_STICKY
                }
                // UPDATE calls startForeground again with the same NOTIFICATION_ID, which replaces
                // the posted notification in place.
                ACTION_START, ACTION_UPDATE -> {
                    acquireDownloadLocks()
                    createNotificationChannel(intent.getStringExtra("channelName"))
                    val notification = createNotification(intent)
                    startForegroundForDownload(notification)
                    return START_NOT_STICKY
                }
                else -> {
                    // This branch stops the service with stopSelf alone, without going through
                    // stopService.
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadService", "Error in onStartCommand", e)
            // Any exception ends the service, so it does not stay in a half-started state.
            stopService()
            return START_NOT_STICKY
        }
    }

    /**
     * Hands three callbacks to ForegroundServiceTeardown: remove the notification, stop the
     * service, release the locks. The order and error handling of the calls are decided there.
     */
    private fun stopService() {
        try {
            ForegroundServiceTeardown.stop(
                { stopForeground(STOP_FOREGROUND_REMOVE) },
                { stopSelf() },
                { releaseDownloadLocks() },
            )
        } catch (e: Exception) {
            Log.e("DownloadService", "Error stopping service", e)
        }
    }

    /**
     * The system calls this on API 35 when the foreground service reaches its time limit. The flag
     * is set first so commands already queued only tear down.
     */
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    override fun onTimeout(startId: Int) {
        timedOut = true
        Log.w("DownloadService", "Foreground service timed out (startId=$startId)")
        stopService()
    }

    /**
     * This API 36 overload also receives the foreground service type and handles it the same way.
     */
    @RequiresApi(36)
    override fun onTimeout(startId: Int, fgsType: Int) {
        timedOut = true
        Log.w("DownloadService", "Foreground service timed out (type=$fgsType)")
        stopService()
    }

    /**
     * Missing extras become an empty title, an empty body and progress 0.
     */
    private fun createNotification(intent: Intent): Notification {
        val title = intent.getStringExtra("title") ?: ""
        val body = intent.getStringExtra("body") ?: ""
        val progress = intent.getIntExtra("progress", 0)

        // PendingIntent for tapping the notification → opens the app
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(contentIntent)
            .setProgress(100, progress, progress <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)

        // Action: Pause All
        intent.getStringExtra("pauseLabel")?.let { pauseLabel ->
            builder.addAction(
                0,
                pauseLabel,
                serviceIntent(ACTION_PAUSE_ALL, 1),
            )
        }

        // Action: Cancel All
        intent.getStringExtra("cancelLabel")?.let { cancelLabel ->
            builder.addAction(
                0,
                cancelLabel,
                serviceIntent(ACTION_CANCEL_ALL, 2),
            )
        }

        return builder.build()
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for the same request rather than
     * making a new one.
     */
    private fun serviceIntent(action: String, requestCode: Int): PendingIntent {
        return PendingIntent.getService(
            this,
            requestCode,
            Intent(this, DownloadService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Notification channel with IMPORTANCE_LOW so the ongoing notification
     * is visible but makes no sound.
     */
    private fun createNotificationChannel(channelName: String?) {
        // Channels exist only from API 26. Creating an existing channel again can rename it but
        // does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                channelName ?: "Downloads",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Returning null makes the service started-only, so it cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Locks are also released here, which covers stopService calls from outside that skip
     * onStartCommand.
     */
    override fun onDestroy() {
        releaseDownloadLocks()
        super.onDestroy()
    }
}
