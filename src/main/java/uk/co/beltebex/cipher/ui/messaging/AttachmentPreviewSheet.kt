/*
 * Shows a bottom sheet that previews a staged attachment, either a batch of picked media or one
 * camera capture, and confirms sending it. The view-once switch and the chosen timer live in
 * remembered state inside the sheet. Both are folded into the single onSend call, and dismissing
 * the sheet counts as Cancel. A capture's file is turned into a content URI through uriFor so Coil
 * can load it, while picked media already arrive as URIs.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

/** View-once timers offered in the sheet. */
private val VIEW_ONCE_TIMERS = listOf(5_000L, 10_000L, 30_000L)

/**
 * Confirms a staged attachment before it is sent: a preview, an optional view-once switch with a
 * viewing timer (photos only), and Send / Cancel. [onSend] gets the view-once choice and its timer.
 */
@Composable
internal fun AttachmentPreviewSheet(
    pending: PendingSend,
    uriFor: (File) -> Uri,
    onCancel: () -> Unit,
    onSend: (viewOnce: Boolean, expiresInMs: Long?) -> Unit,
) {
    // Both values exist only while the sheet is composed, so each new sheet starts with view-once
    // off.
    var viewOnce by remember { mutableStateOf(false) }
    // The default is the middle entry, 10_000 ms, which the chips show as "10 s".
    var timer by remember { mutableLongStateOf(VIEW_ONCE_TIMERS[1]) }
    // Only a capture says its kind; picked media may be photos or videos, so the option stays offered.
    val canViewOnce = pending !is PendingSend.Capture || pending.kind == "image"
    // Swiping the sheet away or tapping outside it runs onCancel, the same as the Cancel button.
    ModalBottomSheet(onDismissRequest = onCancel) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (pending) {
                is PendingSend.Media -> {
                    // The count is the number of picked URIs, so three picks read "3 item(s)
                    // selected".
                    Text("${pending.uris.size} item(s) selected", style = MaterialTheme.typography.titleMedium)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(pending.uris) { PreviewImage(it) }
                    }
                }
                is PendingSend.Capture -> if (pending.kind == "image") {
                    // The capture file needs a content URI from uriFor before AsyncImage can load
                    // it.
                    PreviewImage(uriFor(pending.file))
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Videocam, contentDescription = null)
                        // A recorded video gets no thumbnail, only an icon and its size from
                        // File.length(), which is read again on every recomposition.
                        Text("Recorded video · ${formatSize(pending.file.length())}", Modifier.padding(start = 8.dp))
                    }
                }
            }
            // For a video capture canViewOnce is false, so neither the switch nor the timer chips
            // appear.
            if (canViewOnce) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("View once (photos)", Modifier.weight(1f))
                    Switch(checked = viewOnce, onCheckedChange = { viewOnce = it })
                }
                // The chips show only while the switch is on, and the timer keeps its last pick if
                // the switch is turned off and on again.
                if (viewOnce) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each label is the timer in whole seconds, so 30_000 shows as "30 s".
                        VIEW_ONCE_TIMERS.forEach { ms ->
                            FilterChip(
                                selected = timer == ms,
                                onClick = { timer = ms },
                                label = { Text("${ms / 1000} s") },
                            )
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // With the switch on and the 5 s chip picked, Send calls onSend(true, 5000); with
                // the switch off it calls onSend(false, null).
                TextButton(onClick = onCancel) { Text("Cancel") }
                // A view-once photo always carries its timer: one without a timer would go out durable.
                TextButton(onClick = { onSend(viewOnce && canViewOnce, if (viewOnce && canViewOnce) timer else null) }) {
                    Text("Send")
                }
            }
        }
    }
}

@Composable
private fun PreviewImage(uri: Uri) {
    // Each preview is a 160 dp square with 8 dp rounded corners, and the image is cropped to fill
    // it.
    AsyncImage(
        model = uri,
        contentDescription = "Attachment preview",
        modifier = Modifier.size(160.dp).clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.Crop,
    )
}
