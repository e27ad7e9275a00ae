/*
 * Keeps a call process in the foreground with an incoming or ongoing notification, and ends itself
 * when CallManager reports no call. Callers use the companion helpers to start it with a ring or
 * ongoing action plus a video flag. onStartCommand builds the notification from the current call
 * state and promotes the service through startForegroundCompat. It then starts a single watcher
 * coroutine that calls stopSelf once the state becomes null. onDestroy cancels that watcher.
 */
package uk.co.beltebex.cipher.messaging.call

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Foreground service that keeps a call alive while it rings (incoming
 * notification) or is ongoing (ongoing notification), and stops itself once
 * the call state clears.
 */
@AndroidEntryPoint
class CallForegroundService : Hilt_CallForegroundService() {

    @Inject lateinit var callManager: CallManager

    /**
     * Uses Main.immediate so the watcher's stopSelf runs on the main thread. With SupervisorJob, a
     * failing child does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watcher: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a START_STICKY restart the intent can be null. In that case ringing and video are
        // both false, so the ongoing notification is shown with no camera type.
        val ringing = intent?.action == ACTION_RING
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        val call = callManager.state.value

        val notification = if (ringing) {
            CallNotifications.incoming(this, call)
        } else {
            CallNotifications.ongoing(this, call)
        }

        // When the service was started through startForegroundService, it must reach the
        // foreground or stop. Returning START_NOT_STICKY keeps the system from recreating it.
        if (!startForegroundCompat(notification, video, ringing)) {
            // Couldn't promote to foreground, so don't keep running.
            stopSelf()
            return START_NOT_STICKY
        }

        // Stop the service as soon as the call state clears.
        if (watcher == null) {
            watcher = scope.launch {
                callManager.state.collectLatest { if (it == null) stopSelf() }
            }
        }
        return START_STICKY
    }

    /** Start foreground with the service type(s) the held permissions allow,
     *  trying each candidate in turn. Returns false if none succeeds. */
    private fun startForegroundCompat(
        notification: Notification,
        video: Boolean,
        ringing: Boolean,
    ): Boolean {
        // Before Q the typed startForeground overload does not exist, so promotion is a single
        // untyped attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return runCatching { startForeground(NOTIFICATION_ID, notification) }.isSuccess
        }
        // Best-first candidate types.
        val candidates = buildList {
            // The phone-call type is tried first, and only while ringing on R or later. If it
            // throws, the loop falls through to the permission-based type.
            if (ringing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            }
            // The bits are combined into one candidate. For example, audio granted, video
            // requested and camera granted gives MICROPHONE or CAMERA as a single type. With no
            // grants and no ringing, the list is empty and the method returns false.
            var t = 0
            if (hasPermission(Manifest.permission.RECORD_AUDIO)) t = t or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (video && hasPermission(Manifest.permission.CAMERA)) t = t or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            if (t != 0) add(t)
        }
        // Each failure is logged and the next candidate is tried. The first success ends the loop.
        for (type in candidates) {
            val ok = runCatching {
                startForeground(NOTIFICATION_ID, notification, type)
            }
                .onFailure { Log.w("CallFGS", "startForeground(type=$type) failed: ${it.message}") }
                .isSuccess
            if (ok) return true
        }
        return false
    }

    private fun hasPermission(perm: String) =
        checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    override fun onDestroy() {
        watcher?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_RING = "uk.co.beltebex.cipher.call.FGS_RING"
        private const val ACTION_ONGOING = "uk.co.beltebex.cipher.call.FGS_ONGOING"
        private const val EXTRA_VIDEO = "video"
        private const val NOTIFICATION_ID = CallNotifications.NOTIFICATION_ID

        fun startRinging(context: Context, video: Boolean) =
            start(context, ACTION_RING, video)

        fun startOngoing(context: Context, video: Boolean) =
            start(context, ACTION_ONGOING, video)

        private fun start(context: Context, action: String, video: Boolean) {
            val intent = Intent(context, CallForegroundService::class.java)
                .setAction(action)
                .putExtra(EXTRA_VIDEO, video)
            // startForegroundService obliges the service to call startForeground soon.
            // onStartCommand does this, or stops itself if it cannot.
            context.startForegroundService(intent)
        }

        /**
         * This stops the service directly, apart from the watcher, which stops it on its own when
         * the call state clears.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
