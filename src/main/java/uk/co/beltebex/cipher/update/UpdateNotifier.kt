package uk.co.beltebex.cipher.update

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.notify.NotificationChannels

/**
 * Posts and de-duplicates the "update available" notification. Tracks the
 * last versionCode we notified on so re-launches don't spam the user with
 * the same notification every cold start.
 */
@Singleton
class UpdateNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
    private val updateManager: UpdateManager,
) {
    /**
     * Shares the file with UpdateManager, which uses a different key for its banner state.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("cipher_updates", Context.MODE_PRIVATE)

    /**
     * Returns true if [info] is newer than any version we've already notified
     * on; that version is then recorded. The notification itself is skipped
     * when POST_NOTIFICATIONS is denied.
     */
    fun notifyIfNew(info: UpdateInfo): Boolean {
        val last = prefs.getInt(KEY_LAST_NOTIFIED, 0)
        // The version is recorded even when post shows nothing. Granting the permission later does
        // not bring back the notification for this version.
        if (last >= info.versionCode) return false
        post(info)
        prefs.edit().putInt(KEY_LAST_NOTIFIED, info.versionCode).apply()
        return true
    }

    /**
     * Post the "download complete" notification; tapping it opens the
     * package installer for [file].
     */
    fun notifyDownloaded(info: UpdateInfo, file: File) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return
        // Request code 1 keeps this PendingIntent apart from the code 0 one built in post.
        val pending = PendingIntent.getActivity(
            context, 1, updateManager.installIntent(file),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(context, NotificationChannels.UPDATES)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Update downloaded")
            .setContentText("Tap to install Cipher ${info.versionName}.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // A separate id lets this show alongside the "update available" notification. Repeating it
        // replaces the earlier one.
        NotificationManagerCompat.from(context).notify(DOWNLOADED_ID, notif)
    }

    private fun post(info: UpdateInfo) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return

        // Deep-link into Settings so the user lands on the in-app update card.
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_SETTINGS
            // CLEAR_TOP brings back an existing MainActivity instead of stacking another on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context, 0, tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(context, NotificationChannels.UPDATES)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Update available")
            .setContentText("Cipher ${info.versionName} is ready to download.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notif)
    }

    private companion object {
        const val KEY_LAST_NOTIFIED = "last_notified_version_code"
        const val NOTIFICATION_ID = 424242
        /**
         * This works out to 424244, so it never clashes with NOTIFICATION_ID.
         */
        const val DOWNLOADED_ID = NOTIFICATION_ID + 2
    }
}
