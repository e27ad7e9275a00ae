/*
 * Gives the view-once viewer a DisposableEffectResult to return from its effect.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.runtime.DisposableEffectResult

/** Nothing to clean up when the viewer leaves composition. */
internal class ViewOnceViewerDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
