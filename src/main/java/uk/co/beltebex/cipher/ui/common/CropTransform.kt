package uk.co.beltebex.cipher.ui.common

import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Viewport-centred pan/zoom state for the crop tools.
 *
 * The fixed crop viewport is centred and the framed picture is drawn with the centre-crop
 * base scale (`max(viewW / srcW, viewH / srcH)`). On top of that a user scale (≥ 1×) and a pan
 * offset (clamped so the image always covers the whole viewport and no blank background ever
 * appears) let the user line up the crop.
 *
 * [cropRect] maps the viewport-visible region back to source-bitmap pixels.
 */
internal class CropTransform(val srcWidth: Int, val srcHeight: Int) {
    /**
     * Compose state, so composables reading these recompose when a gesture or resize changes them.
     */
    private var viewWidth by mutableStateOf(0f)
    private var viewHeight by mutableStateOf(0f)
    private var userScale by mutableStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)
        private set

    /** Records the viewport size (px) and (re-)clamps the pan. No-op while ≤ 0 on either axis. */
    fun onViewportSized(widthPx: Float, heightPx: Float) {
        if (widthPx > 0f && heightPx > 0f &&
            (widthPx != viewWidth || heightPx != viewHeight)
        ) {
            viewWidth = widthPx
            viewHeight = heightPx
            // The base scale depends on the viewport, so the allowed pan range moves with it.
            clampOffset()
        }
    }

    /** Folds a gesture delta (pan in px, zoom factor) into the transform, then re-clamps. */
    fun onGesture(pan: Offset, zoom: Float) {
        // Never below 1×, so the picture stays at least centre-crop size and keeps covering the
        // viewport.
        userScale = (userScale * zoom).coerceIn(1f, MAX_USER_SCALE)
        offset += pan
        clampOffset()
    }

    /** `max(viewW / srcW, viewH / srcH)` — 1f before any viewport size is reported. */
    private fun baseScale(): Float =
        if (viewWidth <= 0f || viewHeight <= 0f) {
            1f
        } else {
            max(viewWidth / srcWidth, viewHeight / srcHeight)
        }

    fun displayScale(): Float = baseScale() * userScale

    private fun clampOffset() {
        val s = displayScale()
        // Half the overflow on each axis. For example, a 2000×1000 source in a 1000×1000 viewport
        // at 1× gives maxX 500 and maxY 0. The floor at 0 is needed because coerceIn throws on an
        // inverted range.
        val maxX = ((srcWidth * s - viewWidth) / 2f).coerceAtLeast(0f)
        val maxY = ((srcHeight * s - viewHeight) / 2f).coerceAtLeast(0f)
        offset = Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
    }

    /** Source-pixel rect covered by the viewport; the whole source before any viewport size is known. */
    fun cropRect(): Rect {
        if (viewWidth <= 0f || viewHeight <= 0f) return Rect(0, 0, srcWidth, srcHeight)
        val s = displayScale()
        val drawnW = srcWidth * s
        val drawnH = srcHeight * s
        val left = viewWidth / 2f - drawnW / 2f + offset.x
        val top = viewHeight / 2f - drawnH / 2f + offset.y
        // Inverts viewX = left + srcX × s. In the example above with zero offset, left is -500, so
        // the rect spans source x 500 to 1500.
        val srcLeft = ((0f - left) / s).roundToInt()
        val srcTop = ((0f - top) / s).roundToInt()
        val srcRight = ((viewWidth - left) / s).roundToInt()
        val srcBottom = ((viewHeight - top) / s).roundToInt()
        return Rect(srcLeft, srcTop, srcRight, srcBottom)
    }

    private companion object {
        const val MAX_USER_SCALE = 6f
    }
}
