package uk.co.beltebex.cipher.ui.messaging

import android.media.MediaPlayer
import android.net.Uri

/** What the attachment composables need from the view model that hosts them. */
interface AttachmentHost {
    /**
     * Nullable result, so callers must handle having no local path.
     */
    suspend fun ensureLocalFile(messageId: String): String?
    suspend fun saveImageToGallery(messageId: String): Boolean
    fun contentUriForPath(path: String): Uri

    /** Hands the local file at [path] to an outside app; [name] gives its type. */
    fun openFile(name: String, path: String)

    /** Plays the local audio file at [path], stopping any earlier one. */
    fun playAudio(path: String)
}

/** One audio file at a time for a host view model; released with the view model. */
internal class HostAudioPlayer {
    private var player: MediaPlayer? = null

    fun play(path: String) {
        release()
        // An unreadable file leaves nothing playing rather than crashing the screen.
        // A player that fails is released, not left holding its native resources.
        player = MediaPlayer().let { p -> runCatching { p.apply { setDataSource(path); prepare(); start() } }.onFailure { p.release() }.getOrNull() }
    }

    fun release() {
        player?.release()
        player = null
    }
}
