/*
 * Releases the voice-note MediaPlayer held in shared state when the effect leaves composition;
 * nothing happens if no player was created.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VoiceAttachmentDisposable(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
    }
}
