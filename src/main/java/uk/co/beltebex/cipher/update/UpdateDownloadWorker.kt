/*
 * Runs an update APK download as a foreground WorkManager job. It rebuilds an UpdateInfo from its
 * input data and gets UpdateManager and UpdateNotifier from the Hilt singleton graph. It then
 * hands the manager a callback that republishes progress in whole percents, both as work progress
 * and as an updated ongoing notification. On success it announces the file and returns its
 * absolute path under KEY_FILE_PATH; a missing URL or any thrown exception ends as a failure
 * result.
 */
package uk.co.beltebex.cipher.update

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import uk.co.beltebex.cipher.notify.NotificationChannels

class UpdateDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Resolves the Dagger-provided singletons.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface UpdateDownloadEntryPoint {
        fun updateManager(): UpdateManager
        fun updateNotifier(): UpdateNotifier
    }

    override suspend fun doWork(): Result {
        // A missing version code becomes 0 and a missing name becomes empty, so only the APK URL
        // is required.
        val code = inputData.getInt(KEY_VERSION_CODE, 0)
        val name = inputData.getString(KEY_VERSION_NAME).orEmpty()
        val apkUrl = inputData.getString(KEY_APK_URL)
            ?: return Result.failure()
        val notes = inputData.getString(KEY_NOTES)
        val sha256 = inputData.getString(KEY_SHA256)
        val info = UpdateInfo(code, name, apkUrl, notes, sha256)

        val ep = EntryPointAccessors.fromApplication(
            applicationContext,
            UpdateDownloadEntryPoint::class.java,
        )

        // Goes foreground before the download begins, with an indeterminate bar because 0 percent
        // counts as no progress yet.
        setForeground(foregroundInfo(0))
        // Starting at -1 makes the first report, even 0, get published; after that only changes in
        // the whole percent are sent, so 0.423 and 0.429 both give 42 and only the first updates.
        var lastReported = -1
        val progress: (Float) -> Unit = { p ->
            val pct = (p * 100).toInt()
            if (pct != lastReported) {
                lastReported = pct
                setProgressAsync(workDataOf(KEY_PROGRESS to pct))
                setForegroundAsync(foregroundInfo(pct))
            }
        }
        return try {
            val file = ep.updateManager().download(info, progress)
            ep.updateNotifier().notifyDownloaded(info, file)
            Result.success(workDataOf(KEY_FILE_PATH to file.absolutePath))
        } catch (e: Exception) {
            Result.failure()
        }
    }

    /**
     * When WorkManager asks for foreground info itself, it gets the same notification at zero
     * progress.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo(0)

    /**
     * The foreground service type constant exists only from Q, so earlier releases use the untyped
     * two-argument form.
     */
    private fun foregroundInfo(pct: Int): ForegroundInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification(pct),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification(pct))
        }

    private fun notification(pct: Int): Notification =
        NotificationCompat.Builder(applicationContext, NotificationChannels.UPDATES)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading update")
            .setContentText(if (versionName.isNotEmpty()) "Cipher $versionName" else "Cipher update")
            .setProgress(100, pct.coerceIn(0, 100), pct <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    /**
     * Read from input data on each access, so the notification can show the name without doWork's
     * local copy.
     */
    private val versionName: String
        get() = inputData.getString(KEY_VERSION_NAME).orEmpty()

    companion object {
        const val WORK_NAME = "cipher-update-download"
        const val KEY_VERSION_CODE = "version_code"
        const val KEY_VERSION_NAME = "version_name"
        const val KEY_APK_URL = "apk_url"
        const val KEY_NOTES = "notes"
        const val KEY_SHA256 = "sha256"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_PROGRESS = "progress"
        private const val NOTIFICATION_ID = 424243
    }
}
