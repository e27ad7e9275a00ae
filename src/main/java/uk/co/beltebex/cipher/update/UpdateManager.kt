package uk.co.beltebex.cipher.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient
import okhttp3.Request
import uk.co.beltebex.cipher.data.api.CipherApi

/**
 * Self-update the app by pulling a version manifest from the API and
 * side-loading the APK. We use a plain [OkHttpClient] (no auth interceptor)
 * for both the manifest and the APK download.
 *
 * The manifest digest is lowercased before comparing, since [download]
 * hashes the file into lower hex during the streaming read.
 */
@Singleton
class UpdateManager @Inject constructor(
    @Named("plain") private val api: CipherApi,
    @Named("plain") private val httpClient: OkHttpClient,
    @ApplicationContext private val context: Context,
) {
    /**
     * The same "cipher_updates" file is opened by UpdateNotifier, so keys written here must stay
     * distinct from its keys.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("cipher_updates", Context.MODE_PRIVATE)

    /** versionCode of this build, compared against the remote manifest. */
    val currentVersionCode: Int
        get() = 53

    val currentVersionName: String
        get() = "0.9.34"

    /** Returns [UpdateInfo] if a newer version is published, null otherwise. */
    suspend fun check(): UpdateInfo? {
        val r = api.appVersion()
        // Only a strictly higher version_code counts as an update. An equal code returns null.
        if (r.version_code <= currentVersionCode) return null
        return UpdateInfo(
            versionCode = r.version_code,
            versionName = r.version_name,
            apkUrl = r.apk_url,
            notes = r.notes,
            sha256 = r.sha256,
        )
    }

    /**
     * Stream the APK to a file under `cacheDir/updates/`, hashing on the
     * fly, then verify the digest *before* handing over to [installIntent].
     * Deletes the file and throws [UpdateIntegrityException] on mismatch.
     */
    suspend fun download(info: UpdateInfo, onProgress: (Float) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            // Only the read timeout changes, to two minutes. It bounds each read, not the whole
            // download. The derived client shares httpClient's connection pool and dispatcher.
            val downloadClient = httpClient.newBuilder()
                .readTimeout(2, TimeUnit.MINUTES)
                .build()
            val req = Request.Builder().url(info.apkUrl).build()
            downloadClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("Download failed: HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("Empty response body")
                val updatesDir = File(context.cacheDir, "updates").apply { mkdirs() }
                // The name depends only on versionCode, so fetching the same version again
                // overwrites the earlier file.
                val outFile = File(updatesDir, "cipher-${info.versionCode}.apk")
                // This is -1 when the server sends no length. Then no intermediate progress is
                // reported, only the final 1f.
                val total = body.contentLength()
                val digest = MessageDigest.getInstance("SHA-256")
                body.byteStream().use { input ->
                    outFile.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var written = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            output.write(buf, 0, n)
                            digest.update(buf, 0, n)
                            written += n
                            // For example, 32768 of 65536 bytes reports 0.5. The coerce keeps it
                            // at or below 1 if more bytes arrive than declared.
                            if (total > 0L) onProgress((written.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                // Verify the digest *before* anyone installs the APK. If the
                // manifest didn't publish one the download is rejected.
                val expected = info.sha256?.trim()?.lowercase()
                // The file is already fully written by now, so it is deleted before throwing.
                if (expected.isNullOrEmpty()) {
                    outFile.delete()
                    throw UpdateIntegrityException(
                        "APK digest missing from manifest",
                    )
                }
                // Produces 64 lowercase hex characters. For example, byte 0x0a becomes "0a",
                // matching the lowercased manifest value.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // Constant-time compare.
                if (!MessageDigest.isEqual(
                        expected.toByteArray(), actual.toByteArray(),
                    )
                ) {
                    outFile.delete()
                    throw UpdateIntegrityException(
                        "APK digest mismatch: manifest said $expected, downloaded $actual",
                    )
                }
                // 100% is reported only after the digest matches, including when the length was
                // unknown.
                onProgress(1f)
                outFile
            }
        }

    /** Starts the install intent for [file]. */
    fun install(file: File) {
        // The application context is not an Activity, so this relies on FLAG_ACTIVITY_NEW_TASK set
        // in installIntent.
        context.startActivity(installIntent(file))
    }

    /**
     * Build (but don't start) the install-package-archive intent for [file].
     * Exposed so notification taps can reuse the same FileProvider URI /
     * flag plumbing.
     */
    fun installIntent(file: File): Intent {
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // covers cacheDir/updates.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.updates", file,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK allows starting
            // from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // ── Background download wiring ───────────────────────────────────────

    /**
     * Enqueue [UpdateDownloadWorker] for [info] as unique work; a download
     * that is already queued is kept.
     */
    fun enqueueDownload(info: UpdateInfo) {
        val request = OneTimeWorkRequestBuilder<UpdateDownloadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(
                workDataOf(
                    UpdateDownloadWorker.KEY_VERSION_CODE to info.versionCode,
                    UpdateDownloadWorker.KEY_VERSION_NAME to info.versionName,
                    UpdateDownloadWorker.KEY_APK_URL to info.apkUrl,
                    UpdateDownloadWorker.KEY_NOTES to info.notes,
                    UpdateDownloadWorker.KEY_SHA256 to info.sha256,
                ),
            )
            .build()
        // KEEP leaves any pending or running work under this name in place, even when info is for
        // a newer version.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UpdateDownloadWorker.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /** Flow of the latest [WorkInfo] state for the in-flight download. */
    fun observeDownload(): Flow<UpdateDownloadState> =
        WorkManager.getInstance(context)
            .getWorkInfosForUniqueWorkFlow(UpdateDownloadWorker.WORK_NAME)
            .map { infos ->
                val latest = infos.lastOrNull()
                // No work has run under this name yet, or it was pruned.
                if (latest == null) {
                    UpdateDownloadState.Idle
                } else {
                    // The worker's "progress" is read as 0–100; for example, 45 becomes 0.45.
                    // Queued work with no progress shows 0.
                    when (latest.state) {
                        WorkInfo.State.ENQUEUED,
                        WorkInfo.State.BLOCKED,
                        WorkInfo.State.RUNNING ->
                            UpdateDownloadState.Downloading(
                                progress = latest.progress.getInt(
                                    UpdateDownloadWorker.KEY_PROGRESS,
                                    0,
                                ) / 100f,
                            )
                        WorkInfo.State.SUCCEEDED -> {
                            val path = latest.outputData.getString(
                                UpdateDownloadWorker.KEY_FILE_PATH,
                            )
                            // Success without an output path is reported as a failure.
                            if (path != null) UpdateDownloadState.Ready(File(path))
                            else UpdateDownloadState.Failed
                        }
                        WorkInfo.State.FAILED,
                        WorkInfo.State.CANCELLED -> UpdateDownloadState.Failed
                    }
                }
            }

    /** Prune finished work so the download state starts over. */
    fun clearDownload() {
        // pruneWork drops all finished work known to WorkManager, not only this download.
        // Unfinished work stays.
        WorkManager.getInstance(context).pruneWork()
    }

    private companion object {
        const val KEY_BANNER_DISMISSED = "banner_dismissed_version_code"
    }

    /**
     * Default 0 means nothing has been dismissed. Dismissing 53 also hides banners for any code up
     * to 53.
     */
    fun isBannerDismissed(versionCode: Int): Boolean {
        val last = prefs.getInt(KEY_BANNER_DISMISSED, 0)
        return last >= versionCode
    }

    fun dismissBanner(versionCode: Int) {
        prefs.edit().putInt(KEY_BANNER_DISMISSED, versionCode).apply()
    }
}
