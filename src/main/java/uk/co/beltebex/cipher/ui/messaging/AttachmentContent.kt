/*
 * Renders message attachments in chat bubbles and the full-screen viewers they open.
 * AttachmentContent picks a renderer: view-once first, then image, voice, and everything else as a
 * file or video row. Images load through AttachmentThumb, which uses the message's local path or
 * asks the host to produce the plaintext file. Voice, file, video and view-once work goes to
 * helper functions that receive this file's mutable states and update them from coroutines. Taps
 * are attached through selectableMessage with the current selection.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.messaging.DecryptedMessage

/**
 * One attachment bubble, by kind: an image thumbnail opens the in-app viewer, video and files go
 * to an outside app, a voice note plays in place, and a view-once photo opens once and is consumed.
 */
@Composable
internal fun AttachmentContent(
    message: DecryptedMessage,
    contentColor: Color,
    model: ConversationDetailViewModel,
    selection: MessageSelection,
) {
    when {
        // viewOnce is checked before kind, so a view-once image never gets the ordinary thumbnail.
        message.viewOnce -> ViewOnceContent(message, contentColor, model, selection)
        message.kind == "image" -> {
            // Each image bubble keeps its own open flag, which is lost if the bubble leaves
            // composition.
            var open by remember { mutableStateOf(false) }
            // Width over height, kept within 0.5..1.6 so extreme shapes stay usable; square if unknown.
            val w = message.width
            val h = message.height
            // A 4000×1000 image gives 4.0, clamped to 1.6; 1000×3000 gives 0.33, clamped to 0.5; a
            // null or zero height gives 1.
            val ratio = if (w != null && h != null && h > 0) (w.toFloat() / h).coerceIn(0.5f, 1.6f) else 1f
            AttachmentThumb(
                message, model,
                Modifier.width(220.dp).aspectRatio(ratio).clip(RoundedCornerShape(12.dp))
                    .selectableMessage(selection) { open = true },
            )
            // A single image opens in the same pager as galleries, as a one-item list from index
            // 0, so no page counter is shown.
            if (open) GalleryViewer(listOf(message), model, { open = false }, 0)
        }
        // Any kind other than image and voice, video included, falls to the file row.
        message.kind == "voice" -> VoiceContent(message, contentColor, model, selection)
        else -> FileContent(message, contentColor, model, selection)
    }
}

/** A video or file row; a tap fetches the plaintext copy and hands it to an outside app. */
@Composable
private fun FileContent(
    message: DecryptedMessage,
    contentColor: Color,
    model: ConversationDetailViewModel,
    selection: MessageSelection,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val video = message.kind == "video"
    // The file name is preferred; without one the label falls back by kind.
    val name = message.fileName ?: if (video) "Video" else "File"
    Row(
        Modifier.selectableMessage(selection) {
            // Taps while a fetch is running are dropped, so one tap starts at most one fetch.
            if (loading.value) return@selectableMessage
            loading.value = true
            scope.launch {
                if (video) {
                    // loading is passed in, so this branch leaves clearing it to the helper.
                    openVideoAttachment(context, model, message, loading)
                } else {
                    // A failed fetch becomes null, so the spinner stops and nothing opens instead
                    // of the exception reaching the scope.
                    val path = runCatching { model.ensureLocalFile(message.messageId) }.getOrNull()
                    loading.value = false
                    // The message's MIME type is preferred; otherwise it is worked out from the
                    // name, which may be the fallback label.
                    if (path != null) openExternally(context, model.contentUriForPath(path), message.mime ?: mimeForName(name))
                }
            }
        }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading.value) {
            CircularProgressIndicator(Modifier.size(24.dp), color = contentColor, strokeWidth = 2.dp)
        } else {
            Icon(
                if (video) Icons.Filled.PlayCircle else Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = if (video) "Open video" else "Open file",
                tint = contentColor,
                modifier = Modifier.size(24.dp),
            )
        }
        Column(Modifier.padding(start = 10.dp)) {
            Text(name, color = contentColor, maxLines = 1)
            // Size and duration each appear only when known; when both are known they are joined
            // by a middle dot.
            val detail = listOfNotNull(message.size?.let { formatSize(it) }, message.durationMs?.let { formatDuration(it) })
            if (detail.isNotEmpty()) {
                Text(detail.joinToString(" · "), color = contentColor.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** A voice note with play/pause and progress; the player is released when the row leaves. */
@Composable
private fun VoiceContent(
    message: DecryptedMessage,
    contentColor: Color,
    model: ConversationDetailViewModel,
    selection: MessageSelection,
) {
    val scope = rememberCoroutineScope()
    val preparing = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    // Fraction of the note played, from 0 to 1, read by the progress bar.
    val progress = remember { mutableStateOf(0f) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Keyed on Unit, so it runs once while the row is shown; it receives the holder, so it sees a
    // player created after it started.
    DisposableEffect(Unit) { VoiceAttachmentDisposable(player) }
    // Restarts whenever playing changes; while true it polls every 200 ms, so 3000 ms into a 12000
    // ms note gives 0.25. A zero duration leaves progress as it was.
    LaunchedEffect(playing.value) {
        while (playing.value) {
            player.value?.let { if (it.duration > 0) progress.value = it.currentPosition.toFloat() / it.duration }
            delay(200)
        }
    }
    Row(Modifier.selectableMessage(selection).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            val p = player.value
            when {
                // In selection mode the button toggles the message instead of touching playback.
                selection.active -> selection.onToggle()
                // An existing player is only paused or resumed; a player is created only when none
                // exists yet.
                p != null && playing.value -> { p.pause(); playing.value = false }
                p != null -> { p.start(); playing.value = true }
                // A tap while preparing matches no branch and does nothing.
                !preparing.value -> {
                    preparing.value = true
                    scope.launch {
                        // A file the player can't read leaves the note unplayed instead of crashing.
                        runCatching { playVoiceAttachment(model, message, preparing, playing, progress, player) }
                        // Cleared after success or failure, so the spinner does not stay up.
                        preparing.value = false
                    }
                }
            }
        }) {
            if (preparing.value) {
                CircularProgressIndicator(Modifier.size(20.dp), color = contentColor, strokeWidth = 2.dp)
            } else {
                Icon(
                    if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing.value) "Pause voice note" else "Play voice note",
                    tint = contentColor,
                )
            }
        }
        Column(Modifier.padding(end = 8.dp)) {
            LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.width(140.dp), color = contentColor)
            // A missing duration is shown as zero.
            Text(formatDuration(message.durationMs ?: 0L), color = contentColor, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A view-once photo: opened once in a timed viewer, then consumed (received copies only). */
@Composable
private fun ViewOnceContent(
    message: DecryptedMessage,
    contentColor: Color,
    model: ConversationDetailViewModel,
    selection: MessageSelection,
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val viewerPath = remember { mutableStateOf<String?>(null) }
    // The sender keeps their own copy; a received one can be opened until it has been viewed.
    val openable = message.mine || message.viewedAt == null
    Row(
        Modifier.selectableMessage(selection) {
            // A received photo that was already viewed, or a fetch already running, makes the tap
            // do nothing.
            if (!openable || loading.value) return@selectableMessage
            loading.value = true
            // The helper gets loading and viewerPath; the viewer below appears as soon as
            // viewerPath is non-null.
            scope.launch { loadViewOnceAttachment(message, model, loading, viewerPath) }
        }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading.value) {
            CircularProgressIndicator(Modifier.size(24.dp), color = contentColor, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.Visibility, contentDescription = null, tint = contentColor, modifier = Modifier.size(24.dp))
        }
        Text(
            if (openable) "View-once photo · tap to open" else "View-once photo · opened",
            modifier = Modifier.padding(start = 10.dp),
            color = contentColor,
        )
    }
    // The viewer exists only while a path is held; closing clears the path before any consume
    // starts.
    viewerPath.value?.let { path ->
        ViewOnceViewer(path, message.viewDurationMs) {
            viewerPath.value = null
            // Consumed in the view model's scope, so leaving the chat right away still records it.
            if (!message.mine) model.viewModelScope.launch { consumeViewOnceAttachment(model, message, path) }
        }
    }
}

/** Full-screen view-once photo with a countdown; closes itself when [durationMs] runs out. */
@Composable
private fun ViewOnceViewer(path: String, durationMs: Long?, onClose: () -> Unit) {
    // Starts from the given duration, or 0 when there is none, in which case no countdown runs.
    var remaining by remember { mutableLongStateOf(durationMs ?: 0L) }
    DisposableEffect(path) { ViewOnceViewerDisposable() }
    LaunchedEffect(path) {
        // With no duration the photo stays until it is closed by hand.
        if (durationMs == null) return@LaunchedEffect
        // Steps of 1000 ms: 2500 goes to 1500, 500 and then -500, so onClose comes after about 3
        // s. Closing by hand removes the viewer and cancels this loop first.
        while (remaining > 0) {
            delay(1000)
            remaining -= 1000
        }
        onClose()
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(File(path), "View-once photo", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            IconButton(onClick = onClose, modifier = Modifier.padding(12.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
            }
            if (durationMs != null) {
                // Rounds up: 2500 ms shows 3 s and 1000 shows 1 s, while a remainder between -999
                // and 0 shows 0 s just before closing.
                Text(
                    "${(remaining + 999) / 1000} s",
                    modifier = Modifier.align(Alignment.TopEnd).padding(20.dp),
                    color = Color.White,
                )
            }
        }
    }
}

/** A run of images stacked into one bubble as a two-column grid; a tap opens the pager there. */
@Composable
internal fun ImageGallery(
    messages: List<DecryptedMessage>,
    viewModel: ConversationDetailViewModel,
    selection: MessageSelection,
) {
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Messages are paired into rows, so an odd count leaves one thumbnail in the last row.
        messages.chunked(2).forEachIndexed { row, pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Row and column give back the list index: row 2, column 1 is index 5.
                pair.forEachIndexed { col, m ->
                    AttachmentThumb(
                        m, viewModel,
                        Modifier.size(116.dp).clip(RoundedCornerShape(8.dp))
                            .selectableMessage(selection) { viewerIndex = row * 2 + col },
                    )
                }
            }
        }
    }
    // A non-null index both opens the pager and sets its first page.
    viewerIndex?.let { GalleryViewer(messages, viewModel, { viewerIndex = null }, it) }
}

/** Full-screen pager over [images], starting at [startIndex]. */
@Composable
internal fun GalleryViewer(
    images: List<DecryptedMessage>,
    host: AttachmentHost,
    onDismiss: () -> Unit,
    startIndex: Int,
) {
    // The page count is read from images each time, but startIndex applies only when the pager
    // state is first created.
    val pager = rememberPagerState(initialPage = startIndex) { images.size }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Pages are keyed by message id, so a page keeps its loaded state if the list shifts.
            HorizontalPager(pager, Modifier.fillMaxSize(), key = { images[it].messageId }) { page ->
                AttachmentThumb(images[page], host, Modifier.fillMaxSize(), ContentScale.Fit)
            }
            IconButton(onClick = onDismiss, modifier = Modifier.padding(12.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
            }
            // The counter is hidden for one image, which covers the single-image viewer opened
            // from a bubble.
            if (images.size > 1) {
                Text(
                    "${pager.currentPage + 1} / ${images.size}",
                    modifier = Modifier.align(Alignment.TopEnd).padding(20.dp),
                    color = Color.White,
                )
            }
        }
    }
}

/** An image from its local plaintext copy, fetched on first show; a spinner until it is there. */
@Composable
private fun AttachmentThumb(
    message: DecryptedMessage,
    host: AttachmentHost,
    modifier: Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    // Keyed on the local path and id, so a message that gains a path is read again. A known path
    // skips the host, and a failed fetch leaves null with the spinner showing.
    val path by produceState(message.localPath, message.messageId) {
        value = message.localPath ?: runCatching { host.ensureLocalFile(message.messageId) }.getOrNull()
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val p = path
        if (p == null) {
            CircularProgressIndicator(Modifier.size(20.dp))
        } else {
            // The file name serves as the content description, with Photo when there is none.
            AsyncImage(File(p), message.fileName ?: "Photo", Modifier.fillMaxSize(), contentScale = scale)
        }
    }
}
