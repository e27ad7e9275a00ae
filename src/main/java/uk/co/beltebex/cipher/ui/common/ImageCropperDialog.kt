/*
 * Shows a chosen image in a full-screen dialog, lets the user pan and pinch-zoom it under a
 * fixed-aspect viewport, and returns the cropped, encoded bytes. ImageCropperDialog loads the
 * bitmap on the IO dispatcher and then shares one CropTransform between two users. CropViewport
 * feeds the transform the viewport size and gestures and draws from it, and the confirm button
 * asks it for the crop rectangle. Encoding also runs on IO and its result goes to onCropped, while
 * FailureState replaces the cropper when loading yields no bitmap. Cancel, Close and dialog
 * dismissal all route to onCancel.
 */
package uk.co.beltebex.cipher.ui.common

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.beltebex.cipher.core.CropImage
import kotlin.math.roundToInt

/**
 * Full-screen cropper: a fixed-aspect viewport over the selected image, panned and pinch-zoomed
 * through [CropTransform]. The crop is taken from the bitmap loaded by [CropImage.loadForCrop].
 *
 * @param output Final image size in pixels; the viewport matches its aspect ratio.
 * @param mask Clips the viewport.
 * @param overlay Drawn inside the clipped viewport, on top of the image.
 * @param confirmLabel Label of the button that commits via [onCropped].
 */
@Composable
fun ImageCropperDialog(
    imageUri: Uri,
    output: IntSize,
    mask: Shape,
    hint: String,
    confirmLabel: String,
    onCancel: () -> Unit,
    onCropped: (ByteArray) -> Unit,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so leaving it cancels a pending encode and onCropped
    // is then not called.
    val scope = rememberCoroutineScope()

    // Keyed on imageUri, so a new URI restarts from Loading; a null bitmap from the loader is the
    // only path to Failed.
    val loadState by produceState<LoadState>(LoadState.Loading, imageUri) {
        val bitmap = withContext(Dispatchers.IO) { CropImage.loadForCrop(context, imageUri) }
        value = if (bitmap == null) LoadState.Failed else LoadState.Ready(bitmap)
    }
    // Set on the first confirm tap so a second tap cannot start a second encode, and it disables
    // both buttons; it stays true for as long as this composition lives, including after the bytes
    // are delivered.
    var encoding by remember { mutableStateOf(false) }

    // No default width so it covers the whole screen rather than the dialog card.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Copied into a local val because a delegated property cannot be smart-cast to Ready.
            when (val state = loadState) {
                LoadState.Loading -> CircularProgressIndicator(color = Color.White)
                LoadState.Failed -> FailureState(onCancel)
                is LoadState.Ready -> {
                    // (Re)built when the source changes; a fresh transform per image.
                    val transform = remember(state.bitmap) {
                        CropTransform(state.bitmap.width, state.bitmap.height)
                    }
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = hint,
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        // Largest rect of the output's aspect ratio that fits the space.
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Width over height of the output, so 1200 by 600 gives 2.
                            val aspect = output.width.toFloat() / output.height
                            // The width is capped both by the space available and by the width the
                            // available height allows at this aspect. With aspect 2 and 300 by 200
                            // dp free, side is min(300, 400) = 300 and the viewport is 300 by 150.
                            // With only 100 dp of height, side is 200 and the viewport is 200 by
                            // 100.
                            val side = minOf(maxWidth, maxHeight * aspect)
                            val current = state.bitmap
                            // Converted once per bitmap rather than on every recomposition.
                            val imageBitmap = remember(current) { current.asImageBitmap() }
                            CropViewport(
                                image = imageBitmap,
                                transform = transform,
                                mask = mask,
                                overlay = overlay,
                                modifier = Modifier.size(side, side / aspect),
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !encoding,
                            onClick = {
                                if (!encoding) {
                                    encoding = true
                                    scope.launch {
                                        val out = withContext(Dispatchers.IO) {
                                            // The rectangle is read when the encode starts, so it
                                            // reflects the pan and zoom at the moment of the tap;
                                            // the encoder also receives the target output size.
                                            CropImage.cropToJpeg(
                                                state.bitmap,
                                                transform.cropRect(),
                                                output.width,
                                                output.height,
                                            )
                                        }
                                        // Runs after withContext returns, back on the
                                        // composition's scope rather than on the IO thread.
                                        onCropped(out)
                                    }
                                }
                            },
                        ) { Text(if (encoding) "Preparing…" else confirmLabel) }
                        Spacer(Modifier.height(4.dp))
                        // Disabled while encoding, though dismissing the dialog still reaches
                        // onCancel through onDismissRequest.
                        TextButton(onClick = onCancel, enabled = !encoding) { Text("Cancel") }
                    }
                }
            }
        }
    }
}

/**
 * Shown when loading produced no bitmap; Close calls the same onCancel as the dialog's other
 * exits.
 */
@Composable
private fun FailureState(onCancel: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "Couldn't open that image.",
            color = Color.White,
            modifier = Modifier.padding(24.dp),
            textAlign = TextAlign.Center,
        )
        TextButton(onClick = onCancel) { Text("Close") }
    }
}

/** Draws the image as placed by [CropTransform] inside the masked viewport and feeds it pan/zoom gestures. */
@Composable
private fun CropViewport(
    image: ImageBitmap,
    transform: CropTransform,
    mask: Shape,
    overlay: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        // The constraints are converted to pixels because the transform and the Canvas both work
        // in pixels.
        val vpW = with(density) { maxWidth.toPx() }
        val vpH = with(density) { maxHeight.toPx() }

        // Tells the transform the viewport size in pixels whenever it changes.
        LaunchedEffect(vpW, vpH) { transform.onViewportSized(vpW, vpH) }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(mask),
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    // Slightly lighter than the black surround.
                    .background(Color(0xFF111111))
                    // Restarts the detector when the image or viewport size changes.
                    .pointerInput(image, vpW, vpH) {
                        // Only pan and zoom are passed on; the gesture's centroid and rotation are
                        // ignored.
                        detectTransformGestures { _, pan, zoom, _ ->
                            transform.onGesture(pan, zoom)
                        }
                    },
            ) {
                // Maps source pixels to viewport pixels, so a 1000 by 500 image at scale 0.4 is
                // drawn at 400 by 200.
                val scale = transform.displayScale()
                val drawW = transform.srcWidth * scale
                val drawH = transform.srcHeight * scale
                // Image centred in the viewport, shifted by the transform's pan offset.
                val left = size.width / 2f - drawW / 2f + transform.offset.x
                val top = size.height / 2f - drawH / 2f + transform.offset.y
                // The whole source is scaled into the destination rect, whose position and size
                // are rounded to whole pixels; anything outside the viewport is cut off by the
                // mask clip on the parent Box.
                drawImage(
                    image = image,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(transform.srcWidth, transform.srcHeight),
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize(drawW.roundToInt(), drawH.roundToInt()),
                )
            }
            // Composed after the Canvas inside the same clipped Box, so it sits above the image
            // and stays within the mask.
            overlay()
        }
    }
}
