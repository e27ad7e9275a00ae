/*
 * Shows an image cropper whose output size follows the current screen's shape, with sample chat
 * bubbles drawn over the crop frame. WallpaperCropperDialog turns the screen's width-to-height
 * ratio into a target size through CropImage.wallpaperSize and hands it, with a rounded mask and
 * WallpaperPreviewOverlay, to ImageCropperDialog.
 */
package uk.co.beltebex.cipher.ui.common

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import uk.co.beltebex.cipher.core.CropImage

/**
 * Sample chat bubbles shown over the crop frame: text paired with whether
 * the bubble is the user's own (aligned to the end).
 */
private val PREVIEW_BUBBLES = listOf(
    "How does this look?" to false,
    "Perfect — keep it" to true,
)

/**
 * Wallpaper cropper: the crop size is derived from the current screen's
 * aspect ratio, and a chat-bubble preview is drawn over the crop frame.
 */
@Composable
fun WallpaperCropperDialog(
    imageUri: Uri,
    onCancel: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    val config = LocalConfiguration.current
    // Ratio is width over height in dp, so a 360 by 800 portrait screen gives 0.45 and the same
    // screen in landscape gives about 2.22.
    val aspect = config.screenWidthDp.toFloat() / config.screenHeightDp.toFloat()
    // Keyed on the ratio, so the target size is worked out again only when the ratio changes, not
    // on every recomposition.
    val cropSize = remember(aspect) {
        val target = CropImage.wallpaperSize(aspect)
        // Rebuilt as a Compose IntSize for the output parameter.
        IntSize(target.width, target.height)
    }
    // The mask's 16.dp corner radius matches the preview bubbles' shape.
    ImageCropperDialog(
        imageUri = imageUri,
        output = cropSize,
        mask = RoundedCornerShape(16.dp),
        hint = "Drag to reposition · pinch to zoom\nMessages will sit on top like this",
        confirmLabel = "Use as wallpaper",
        onCancel = onCancel,
        onCropped = onCropped,
        overlay = { WallpaperPreviewOverlay() },
    )
}

/**
 * As a BoxScope extension it can be called only from inside a Box's content, though it uses no
 * BoxScope members itself.
 */
@Composable
internal fun BoxScope.WallpaperPreviewOverlay() {
    // spacedBy with Alignment.Bottom packs the bubbles 8.dp apart against the bottom edge, in list
    // order, so the last entry sits lowest.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.Bottom),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each Pair is split into its text and the flag that picks end alignment and the primary
        // container colours.
        PREVIEW_BUBBLES.forEach { (text, fromSelf) ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = if (fromSelf) Alignment.CenterEnd else Alignment.CenterStart,
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = if (fromSelf) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                ) {
                    Text(
                        text = text,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (fromSelf) {
                            // Each text colour is the "on" colour of its fill, so text and bubble
                            // stay in contrast.
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
