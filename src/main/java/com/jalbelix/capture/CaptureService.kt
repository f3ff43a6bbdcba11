package com.jalbelix.capture

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.jalbelix.capture.core.QueueRecord

/**
 * The foreground service that runs while capture is requested.
 *
 * Lifecycle:
 *  - [ACTION_RECORD] -> promote to foreground (mic type) if still permitted,
 *    then open ONE new recorder. Idempotent.
 *  - [ACTION_PAUSE]/[ACTION_STOP] -> update the controller intent first, close the
 *    recorder on a background thread, triggerUpload(), then stopForeground and
 *    stopSelf once shutdown completes.
 *  - Any other start command stops the service unless a recorder is live.
 *    The service is not sticky.
 *
 * startForeground is wrapped in try/catch and any refusal becomes a reasoned
 * pause in the controller.
 */
class CaptureService : Service(), MicRecorder.Listener {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var runtime: CaptureRuntime

    private var inForeground = false
    private var recorder: MicRecorder? = null
    /**
     * Set on the main thread and read again when the shutdown thread's post runs. While true, a
     * second shutdown() returns at once and RECORD is deferred.
     */
    @Volatile
    private var shuttingDown: Boolean = false
    private var recordAfterShutdown: Boolean = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        runtime = CaptureRuntime.of(this)
        ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RECORD -> handleRecord()
            ACTION_PAUSE -> {
                runtime.controller.requestPause("user_pause")
                // Drops any RECORD deferred during an in-flight shutdown, so finalization does not
                // reopen the mic after the user paused.
                recordAfterShutdown = false
                shutdown()
            }
            ACTION_STOP -> {
                runtime.controller.requestStop("user_stop")
                recordAfterShutdown = false
                shutdown()
            }
            else -> {
                // No recognized action: stop unless a recorder is already live.
                if (recorder == null) {
                    stopSelf()
                }
            }
        }
        // After the process is killed the system does not restart the service; capture resumes
        // only through a new RECORD.
        return START_NOT_STICKY
    }

    private fun handleRecord() {
        // Enter foreground first. If the start is refused, the controller is paused
        // with a visible reason and the service exits without opening the mic.
        if (!promote()) {
            runtime.controller.requestPause("fgs_start_denied")
            runtime.recorderStatus = "fgs_start_denied"
            stopSelf()
            return
        }
        // While a previous recorder is still being finalized, defer the new
        // recorder until that shutdown completes.
        if (shuttingDown) {
            recordAfterShutdown = true
            return
        }

        // Single recorder at a time.
        if (recorder != null) return

        // Re-derive the local session from the controller's current intent.
        val intent = runtime.controller.current()
        val record = intent.localSessionId?.let { runtime.queue.session(it) }
        val micGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // The pause is requested only if the controller still asks to record, so an existing pause
        // reason is not overwritten.
        if (!runtime.controller.shouldRecord() || record == null || !micGranted) {
            if (runtime.controller.shouldRecord()) {
                runtime.controller.requestPause(
                    if (!micGranted) "mic_permission_missing" else "session_missing",
                )
            }
            shutdown()
            return
        }

        val rec = MicRecorder(runtime.queue, record.localSessionId, record.profileId, this)
        if (!rec.start()) {
            runtime.controller.requestPause("recorder_init_failed")
            runtime.recorderStatus = "recorder_init_failed"
            shutdown()
            return
        }
        // Stored only after start() succeeds, so a failed recorder is never published.
        recorder = rec
        runtime.recorderStatus = null
        runtime.capturing = true
        updateNotification()
    }

    /** Returns true if we are (now) in the foreground and allowed to use the mic. */
    private fun promote(): Boolean {
        if (inForeground) return true
        return try {
            // The microphone type is passed only on R and newer; older releases get 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else 0
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
            inForeground = true
            true
        } catch (e: Exception) {
            // Only the exception class name is logged.
            Log.w(TAG, "startForeground refused: " + e.javaClass.simpleName)
            false
        }
    }

    private fun shutdown() {
        if (shuttingDown) return
        shuttingDown = true
        val rec = recorder
        // Cleared before the background thread starts, so a RECORD during finalization is deferred
        // instead of blocked by the old recorder. Segment callbacks also stop refreshing the
        // notification.
        recorder = null
        Thread({
            rec?.stopAndAwait()
            // Posted back to main so the service state is changed only on the main thread.
            main.post {
                runtime.capturing = false
                runtime.triggerUpload()
                // Cleared before the deferred handleRecord(); otherwise that call would defer
                // itself again.
                shuttingDown = false
                if (recordAfterShutdown) {
                    // A RECORD request arrived during finalization; open a new
                    // recorder if the controller still asks for recording.
                    recordAfterShutdown = false
                    if (runtime.controller.shouldRecord()) {
                        handleRecord()
                        // Skips stopForeground and stopSelf. inForeground stays true, so the next
                        // promote() returns at once and the service keeps its notification.
                        return@post
                    }
                }
                if (inForeground) {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                }
                inForeground = false
                stopSelf()
            }
        }, "ps-shutdown").start()
    }

    override fun onSegmentQueued(rec: QueueRecord) {
        runtime.triggerUpload()
        // After shutdown starts, recorder is null and the notification is left as it was.
        main.post { if (recorder != null) updateNotification() }
    }

    override fun onFailure(code: String) {
        // The status is set on the callback's thread. The pause and shutdown are posted so they
        // run on main.
        runtime.recorderStatus = code
        main.post {
            runtime.controller.requestPause(code)
            shutdown()
        }
    }

    override fun onDestroy() {
        // If the service is destroyed while recording, finalize the recorder on a
        // background thread.
        val rec = recorder
        if (rec != null) {
            recorder = null
            runtime.controller.requestPause("interrupted_service_destroyed")
            // onDestroy cannot wait for finalization, so it runs on its own thread.
            Thread({ rec.stopAndAwait() }, "ps-destroy").start()
        }
        // Runs even when no recorder was live.
        runtime.capturing = false
        super.onDestroy()
    }

    private fun updateNotification() {
        if (!inForeground) return
        try {
            NotificationManagerCompat.from(this).notify(NOTIF_ID, buildNotification())
        } catch (e: SecurityException) {
            // Posting notifications is not permitted; nothing to update.
        }
    }

    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        fun servicePi(action: String, code: Int): PendingIntent = PendingIntent.getService(
            this, code,
            Intent(this, CaptureService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val pause = servicePi(ACTION_PAUSE, 1)
        val stop = servicePi(ACTION_STOP, 2)

        // 0 before a recorder exists, as when promote() builds the first notification.
        val queued = recorder?.segmentsQueued ?: 0
        val text = "Microphone on \u00b7 " + queued + " segment(s) saved this run"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("JalbeLix is recording")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open)
            .addAction(0, "Pause", pause)
            .addAction(0, "Stop", stop)
            .build()
    }

    companion object {
        private const val TAG = "JalbeLixFgs"
        const val CHANNEL_ID = "jalbelix_capture"
        const val NOTIF_ID = 7101
        const val ACTION_RECORD = "com.jalbelix.capture.action.RECORD"
        const val ACTION_PAUSE = "com.jalbelix.capture.action.PAUSE"
        const val ACTION_STOP = "com.jalbelix.capture.action.STOP"

        /** Create the channel once, at low importance. */
        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left untouched, so importance the user changed is kept.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val ch = NotificationChannel(
                CHANNEL_ID, "Recording",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown whenever JalbeLix is using the microphone"
            }
            nm.createNotificationChannel(ch)
        }

        /**
         * True only when a foreground-service notification can really appear. The channel
         * can exist while this process or the channel itself has notifications disabled.
         */
        fun notificationsUsable(context: Context): Boolean {
            ensureChannel(context)
            // Notifications can be disabled for the whole app while the channel still exists.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
            val channel = context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(CHANNEL_ID)
            return channel != null &&
                channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        fun send(context: Context, action: String) {
            val i = Intent(context, CaptureService::class.java).setAction(action)
            if (action == ACTION_RECORD) {
                // Only RECORD goes through startForegroundService, because only handleRecord()
                // calls startForeground. Pause and stop never promote the service.
                ContextCompat.startForegroundService(context, i)
            } else {
                context.startService(i)
            }
        }
    }
}
