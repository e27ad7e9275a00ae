/*
 * Fetches a voice note locally, builds a MediaPlayer on it and starts playback, keeping the player
 * and the preparing, playing and progress flags in Compose state.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import uk.co.beltebex.cipher.messaging.DecryptedMessage

/** Materialises and plays a voice note; on completion it rewinds to the start. */
internal suspend fun playVoiceAttachment(
    host: AttachmentHost,
    message: DecryptedMessage,
    preparing: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    progress: MutableState<Float>,
    playerState: MutableState<MediaPlayer?>,
) {
    val path = runCatching { host.ensureLocalFile(message.messageId) }.getOrNull()
    preparing.value = false
    if (path == null) return

    val player = MediaPlayer().apply {
        // prepare() blocks until the file is ready for start(). A file the player can't read
        // releases the player before the failure goes on to the caller.
        runCatching { setDataSource(path); prepare() }.onFailure { release() }.getOrThrow()
        setOnCompletionListener {
            playing.value = false
            progress.value = 0f
            // A later start then replays from the beginning.
            seekTo(0)
        }
    }
    playerState.value = player
    player.start()
    playing.value = true
}
