package uk.co.beltebex.cipher.ui.common

import android.graphics.Bitmap

/** Three-way state for an image load. */
internal sealed interface LoadState {
    data object Loading : LoadState

    data class Ready(val bitmap: Bitmap) : LoadState

    /**
     * Carries no cause; callers learn only that the load did not succeed.
     */
    data object Failed : LoadState
}
