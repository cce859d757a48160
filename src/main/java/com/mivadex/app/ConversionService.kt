package com.mivadex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground service that shows the conversion progress notification built from intent extras
 * and forwards its pause/resume/cancel actions to JS.
 */
class ConversionService : Service() {
    /**
     * Set once the partial wake lock is acquired in holdWakeLock; released in releaseWakeLock from
     * stopService and onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var timedOut = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Once the foreground time limit has fired, every later start just stops the service.
        if (timedOut) { stopService(); return START_NOT_STICKY }
        try {
        when (intent?.action) {
            ACTION_SHOW -> {
                holdWakeLock()
                // The channel label comes from JS; fall back to a default one.
                createChannel(this, intent!!.getStringExtra("channelName") ?: "Conversions")
                startInForeground(build(intent))
            }
            ACTION_STOP -> stopService()
            // Notification actions are forwarded to JS as lowercase event names.
            ACTION_PAUSE, ACTION_RESUME, ACTION_CANCEL -> {
                // The batch id falls back to an empty string so JS always receives a string
                // argument.
                ConversionNoticeModule.emit(intent!!.action!!.lowercase(), intent.getStringExtra("batchId") ?: "")
            }
            else -> stopService()
        }
        } catch (error: Exception) {
            Log.e("ConversionService", "onStartCommand failed", error)
            stopService()
        }
        // Not sticky: after the process is killed the service is not recreated, since a new start
        // needs the notification extras again.
        return START_NOT_STICKY
    }

    private fun startInForeground(notification: Notification) {
        // The typed startForeground overload exists from API 29; the type depends on the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, foregroundServiceType(Build.VERSION.SDK_INT))
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun build(intent: Intent): Notification {
        val batchId = intent.getStringExtra("batchId") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        val body = intent.getStringExtra("body") ?: ""
        // Defaults to -1 so a missing progress extra shows an indeterminate bar.
        val progress = intent.getIntExtra("progress", -1)
        val paused = intent.getBooleanExtra("paused", false)
        val lines = intent.getStringArrayListExtra("lines") ?: ArrayList()

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_9xconvert)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Progress updates stay silent regardless of the channel's settings.
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(ConversionNoticeModule.openAppIntent(this, "open", batchId))

        // A negative progress means the bar is indeterminate.
        if (progress >= 0) {
            // Progress is read as a percentage out of 100; values above 100 are not clamped here.
            builder.setProgress(100, progress, false)
        } else {
            builder.setProgress(0, 0, true)
        }

        if (lines.isNotEmpty()) {
            val style = NotificationCompat.InboxStyle()
                .setBigContentTitle(title)
                .setSummaryText(body)
            lines.forEach { style.addLine(it) }
            builder.setStyle(style)
        }

        // The first action toggles between pause and resume depending on the current state.
        val primary = if (paused) ACTION_RESUME else ACTION_PAUSE
        // Without a label extra, the raw action name (PAUSE or RESUME) is shown.
        val label = intent.getStringExtra(if (paused) "resumeLabel" else "pauseLabel") ?: primary
        // Distinct request codes keep the two PendingIntents apart; with the same code and intent
        // shape, FLAG_UPDATE_CURRENT would make one overwrite the other.
        builder.addAction(0, label, serviceIntent(primary, batchId, requestCode = 1))
        builder.addAction(0, intent.getStringExtra("cancelLabel") ?: "Cancel",
            serviceIntent(ACTION_CANCEL, batchId, requestCode = 2))

        return builder.build()
    }

    private fun serviceIntent(action: String, batchId: String, requestCode: Int): PendingIntent {
        val service = Intent(this, ConversionService::class.java)
            .setAction(action)
            .putExtra("batchId", batchId)
        // FLAG_UPDATE_CURRENT replaces the batchId extra of an existing PendingIntent with the
        // latest one on each rebuild.
        return PendingIntent.getService(
            this, requestCode, service,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Partial wake lock held while the notification is shown, capped at six hours.
    private fun holdWakeLock() {
        // Repeated SHOW updates reuse the held lock instead of creating a new one.
        if (wakeLock?.isHeld == true) return
        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "9xconvert:ConversionWakeLock").apply {
            // A single release frees the lock no matter how often it was acquired.
            setReferenceCounted(false)
            // 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms; after that the lock releases itself
            // even if the service never stops.
            acquire(6 * 60 * 60 * 1000L)
        }
    }

    /**
     * Called by the system when the foreground service type's time limit runs out; the service
     * must stop promptly.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Latched so that later starts stop instead of re-entering the foreground.
        timedOut = true
        stopService()
    }

    // Removes the notification, stops the service and releases the wake lock.
    private fun stopService() {
        try {
            // All three teardown steps are passed in as lambdas, so their order and error handling
            // are decided by ForegroundServiceTeardown.stop.
            ForegroundServiceTeardown.stop(
                { stopForeground(STOP_FOREGROUND_REMOVE) },
                { stopSelf() },
                { releaseWakeLock() }
            )
        } catch (error: Exception) {
            Log.e("ConversionService", "service stop failed", error)
        }
    }

    private fun releaseWakeLock() {
        try {
            // The isHeld check avoids releasing a lock that was never acquired or has already
            // timed out.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (error: Exception) {
            Log.e("ConversionService", "wake lock release failed", error)
        }
    }

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    companion object {
        const val ACTION_SHOW = "SHOW"
        const val ACTION_STOP = "STOP"
        const val ACTION_PAUSE = "PAUSE"
        const val ACTION_RESUME = "RESUME"
        const val ACTION_CANCEL = "CANCEL"

        const val CHANNEL_ID = "conversion_progress"
        const val NOTIFICATION_ID = 1002

        fun createChannel(context: Context, name: String) {
            // Channels exist only from API 26; on older versions the notification is shown without
            // one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            // Low importance shows the notification without sound. Calling this again with the
            // same id only updates the channel name.
            NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(this)
            }
        }

        fun foregroundServiceType(apiLevel: Int): Int {
            // Android 15 and newer use the media-processing type; older levels use data sync.
            return if (apiLevel >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            }
        }
    }

}
