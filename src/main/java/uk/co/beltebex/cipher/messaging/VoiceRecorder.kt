/*
 * Records one microphone voice note at a time into a cache file. start sets the recorder and
 * outputFile fields together, and only when it succeeds. stop or cancel clears both, so either
 * call does nothing when no recording is running.
 */
package uk.co.beltebex.cipher.messaging

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Voice-note recorder: records the microphone as AAC in an MP4 (.m4a) container in the cache dir.
 */
@Singleton
class VoiceRecorder @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * A non-null value marks a running recording and makes a second start return false.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    /** Begin recording. Returns false if a recording is already running or the recorder could not start. */
    fun start(): Boolean {
        if (recorder != null) return false
        val file = File(File(context.cacheDir, "captures").apply { mkdirs() }, "voice_${System.currentTimeMillis()}.m4a")

        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return runCatching {
            // MediaRecorder needs this setter order before prepare and start. Any throw lands in
            // getOrElse, which releases the recorder and deletes the file.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioEncodingBitRate(64_000)
            mr.setAudioSamplingRate(44_100)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
            recorder = mr
            outputFile = file
            true
        }.getOrElse {
            runCatching { mr.release() }
            file.delete()
            false
        }
    }

    /** Stop and return the recorded file, or null if nothing usable was captured. */
    fun stop(minMillis: Long = 700, startedAtMs: Long): File? {
        val mr = recorder ?: return null
        val file = outputFile
        // These are cleared before stopping, so a stop that throws still leaves the recorder ready
        // for a new start.
        recorder = null
        outputFile = null
        val stopped = runCatching { mr.stop() }.isSuccess
        runCatching { mr.release() }
        // startedAtMs comes from the caller. With the default 700, a start at 10_000 and a stop at
        // 10_500 gives 500 ms, which is too short, so the file is deleted.
        val tooShort = System.currentTimeMillis() - startedAtMs < minMillis
        if (!stopped || tooShort || file == null || !file.exists() || file.length() <= 0) {
            file?.delete()
            return null
        }
        return file
    }

    /** Abort an in-progress recording and delete the partial file. */
    fun cancel() {
        val mr = recorder ?: return
        recorder = null
        val file = outputFile
        outputFile = null
        runCatching { mr.stop() }
        runCatching { mr.release() }
        file?.delete()
    }

    /** MIME type of the recorded voice notes. */
    val mime: String = "audio/mp4"
}
