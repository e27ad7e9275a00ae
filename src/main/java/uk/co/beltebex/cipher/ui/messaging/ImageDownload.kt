package uk.co.beltebex.cipher.ui.messaging

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.messaging.DecryptedMessage

/**
 * Returns a function that saves the selected image messages to the device gallery.
 * Below Android Q it asks for the storage permission first, and it toasts a result.
 * View-once images are skipped.
 */
@Composable
fun rememberImageDownloader(host: AttachmentHost): (List<DecryptedMessage>) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A save waits here while we ask for storage permission (API 28 and below).
    val pending = remember { mutableStateOf<List<DecryptedMessage>?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val toSave = pending.value
        // Cleared before acting, so a later permission result with no save waiting does nothing.
        pending.value = null
        if (toSave != null) {
            if (granted) saveImages(scope, context, host, toSave)
            else Toast.makeText(context, "Storage permission needed to save", Toast.LENGTH_SHORT).show()
        }
    }
    return { selected ->
        val images = selected.filter { it.kind == "image" && !it.viewOnce }
        when {
            images.isEmpty() -> Toast.makeText(context, "Nothing to save", Toast.LENGTH_SHORT).show()
            // From Android Q on, no permission check is made and images are saved directly.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED -> {
                // Stored before launching so the permission callback can find the batch to save.
                pending.value = images
                launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            else -> saveImages(scope, context, host, images)
        }
    }
}

private fun saveImages(
    scope: CoroutineScope,
    context: Context,
    host: AttachmentHost,
    images: List<DecryptedMessage>,
) {
    // Runs in the composable's scope, so leaving the screen cancels any unfinished batch.
    scope.launch {
        var saved = 0
        for (m in images) {
            // `saveImageToGallery` can throw; a failure on one image shouldn't
            // abort the rest of the batch nor leak out of this coroutine.
            if (runCatching { host.saveImageToGallery(m.messageId) }.getOrDefault(false)) saved++
        }
        // Counts only successful saves. With 3 images and 2 saved, the text is "Saved 2 photos to
        // gallery". If none succeed it reports failure.
        val message = when (saved) {
            0 -> "Couldn't save image"
            1 -> "Saved to gallery"
            else -> "Saved ${saved} photos to gallery"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
