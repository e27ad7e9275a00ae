package uk.co.beltebex.cipher.ui.common

import android.net.Uri
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize

/**
 * Image cropper used to set the avatar — a thin wrapper over the generic [ImageCropperDialog] using a
 * square 512px output viewed through a circle.
 *
 * @param imageUri  The picked photo.
 * @param onCancel  Dialog dismissed without choosing.
 * @param onCropped Invoked with the cropped image bytes.
 */
@Composable
fun AvatarCropperDialog(
    imageUri: Uri,
    onCancel: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) = ImageCropperDialog(
    imageUri = imageUri,
    output = IntSize(512, 512),
    mask = CircleShape,
    hint = "Drag to reposition · pinch to zoom",
    confirmLabel = "Use photo",
    onCancel = onCancel,
    onCropped = onCropped,
)
