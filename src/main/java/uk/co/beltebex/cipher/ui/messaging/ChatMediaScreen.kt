/*
 * Shows one chat's attachments in three tabs: a month-grouped grid of photos and videos, a file
 * list and a voice-note list, all read from the view model's state flow. The same view model is
 * passed down as the AttachmentHost that each tab calls to get a local copy of an attachment by
 * message id, and to open or play it. Most taps follow one order: use localPath if present,
 * otherwise suspend on ensureLocalFile in a coroutine scope tied to the composition. Failures are
 * caught with runCatching, so a failed fetch opens nothing. Grid cells fetch their own files
 * through produceState, and video cells then decode a poster frame on the IO dispatcher once a
 * path is known.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.content.Context
import android.media.MediaMetadataRetriever
import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.beltebex.cipher.messaging.DecryptedMessage

/** Per-chat media / files / voice gallery backed by [ChatMediaViewModel]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatMediaScreen(
    onBack: () -> Unit,
    model: ChatMediaViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so the flow is not collected while the screen is stopped,
    // and each new state recomposes the tabs.
    val state by model.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes; 0 is Media, 1 is Files,
    // and any other value shows Voice.
    var tab by rememberSaveable { mutableStateOf(0) }
    val tabs = listOf("Media" to state.media.size, "Files" to state.files.size, "Voice" to state.voice.size)

    Scaffold(topBar = { TopAppBar(title = { Text("Media, files and voice") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            TabRow(selectedTabIndex = tab) {
                // Only the label of each pair is drawn; the count is discarded by the underscore.
                tabs.forEachIndexed { i, (label, _) ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                }
            }
            // Index 2 reaches the else branch, so the Voice tab needs no explicit case.
            when (tab) {
                0 -> MediaGrid(state.media, model)
                1 -> FileList(state.files, model)
                else -> VoiceList(state.voice, model)
            }
        }
    }
}

@Composable
private fun MediaGrid(list: List<DecryptedMessage>, host: AttachmentHost) {
    // The early return comes before any remembered state, so an empty list never builds the grid
    // or the viewer.
    if (list.isEmpty()) {
        EmptyTab("No photos or videos in this chat yet.")
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The viewer only pages through images.
    val imagesList = remember(list) { list.filter { it.kind == "image" } }
    // groupBy keeps keys in first-seen order and gathers every message of a month under one key,
    // so March, February, March gives a March header holding both March items, then February.
    // Messages with createdAt of zero or less fall under "Earlier".
    val groups = remember(list) { list.groupBy { monthLabel(context, it.createdAt) } }
    // Holds a position in imagesList, not in list; null means the viewer is closed. Plain
    // remember, so an open viewer does not survive a configuration change.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }

    // Adaptive fits as many columns of at least 112dp as the width allows, so a width near 360dp
    // gives three.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(112.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each month header spans the full line, so every group starts on a fresh row.
        groups.forEach { (month, items) ->
            item(span = { GridItemSpan(maxLineSpan) }) { Text(month) }
            // Grid keys must be unique; groupBy puts each message in exactly one group, so keys
            // stay unique as long as message ids are unique in list.
            items(items, key = { it.messageId }) { msg ->
                MediaCell(msg, host) {
                    // indexOf returns -1 for anything not in imagesList, such as a video, which
                    // takes the external-open path below.
                    val index = imagesList.indexOf(msg)
                    if (index >= 0) {
                        viewerIndex = index
                    } else {
                        // This path calls ensureLocalFile without checking localPath first, and
                        // opens the result under the fallback name "Video".
                        scope.launch {
                            runCatching { host.ensureLocalFile(msg.messageId) }.getOrNull()
                                ?.let { host.openFile(msg.fileName ?: "Video", it) }
                        }
                    }
                }
            }
        }
    }

    // The viewer is composed after the grid, so it is drawn over it; its dismiss callback resets
    // the index to close it.
    viewerIndex?.let { idx ->
        GalleryViewer(imagesList, host, { viewerIndex = null }, idx)
    }
}

@Composable
private fun MediaCell(msg: DecryptedMessage, host: AttachmentHost, onClick: () -> Unit) {
    // Starts from localPath so cells already on disk draw at once; otherwise it fetches. Keyed on
    // messageId, so a reused cell refetches for a new message, and a failed fetch leaves null.
    val path by produceState<String?>(initialValue = msg.localPath, msg.messageId) {
        value = msg.localPath ?: runCatching { host.ensureLocalFile(msg.messageId) }.getOrNull()
    }
    // Extract a poster frame for video cells in a side effect outside composition.
    val videoThumb by produceState<ImageBitmap?>(null, path) {
        // Keyed on path, so decoding reruns when a fetched path arrives; non-video cells keep
        // null.
        value = if (msg.kind == "video") path?.let { videoThumbnail(it) } else null
    }
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Copies the delegated state into a local so the null check below can smart-cast it for
        // File(p).
        val p = path
        when {
            // The spinner also stays for good when the fetch failed, since path then remains null.
            p == null -> CircularProgressIndicator(Modifier.size(20.dp))
            msg.kind == "video" -> {
                // Box stacks later children on top, so the play icon and duration badge sit over
                // the frame; until decoding ends, only the icon shows.
                videoThumb?.let {
                    Image(it, msg.fileName ?: "Video", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Icon(Icons.Filled.PlayCircle, "Play video", Modifier.size(32.dp), tint = Color.White)
                // The duration badge appears only when the message carries durationMs.
                msg.durationMs?.let { d ->
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                        shape = RoundedCornerShape(50), color = Color(0xAA000000),
                    ) {
                        Text(formatDuration(d), Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            else -> AsyncImage(File(p), msg.fileName ?: "Photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun FileList(list: List<DecryptedMessage>, host: AttachmentHost) {
    // Returns early so the empty text replaces the list entirely.
    if (list.isEmpty()) { EmptyTab("No files in this chat yet."); return }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize()) {
        items(list, key = { it.messageId }) { msg ->
            var downloading by remember { mutableStateOf(false) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !downloading) {
                        // A file already on disk opens straight away, without showing the spinner.
                        val p = msg.localPath
                        if (p != null) {
                            host.openFile(msg.fileName ?: "File", p)
                        } else {
                            downloading = true
                            scope.launch {
                                val local = runCatching { host.ensureLocalFile(msg.messageId) }.getOrNull()
                                // Cleared before the result is checked, so the spinner stops on
                                // success and on failure; a failure shows nothing else.
                                downloading = false
                                if (local != null) host.openFile(msg.fileName ?: "File", local)
                            }
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Surface(Modifier.size(40.dp), shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
                        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.padding(10.dp))
                    }
                    // The 40dp ring matches the icon circle, so it draws around the icon while
                    // downloading.
                    if (downloading) CircularProgressIndicator(Modifier.size(40.dp), strokeWidth = 2.dp)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text all remaining row width, and maxLines keeps each row
                // to two lines.
                Column(Modifier.weight(1f)) {
                    Text(msg.fileName ?: "File", style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Text(
                        detailLine(context, msg.size, msg.createdAt),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun VoiceList(list: List<DecryptedMessage>, host: AttachmentHost) {
    if (list.isEmpty()) { EmptyTab("No voice notes in this chat yet."); return }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize()) {
        // A tap plays the local copy, fetching it first when it isn't here yet; a failed fetch plays nothing.
        items(list, key = { it.messageId }) { msg ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Unlike FileList there is no busy flag, so each tap launches its own
                        // coroutine and fetch.
                        scope.launch {
                            (msg.localPath ?: runCatching { host.ensureLocalFile(msg.messageId) }.getOrNull())?.let(host::playAudio)
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(Modifier.size(40.dp), shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
                    Icon(Icons.Filled.GraphicEq, null, Modifier.padding(10.dp))
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(msg.fileName ?: "Voice note", style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Text(
                        detailLine(context, msg.size, msg.createdAt),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyTab(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** Secondary line for file/voice rows: "size · date". */
private fun detailLine(context: Context, size: Long?, createdAt: Long): String = listOfNotNull(
    size?.let { formatSize(it) },
    dateLabel(context, createdAt),
).joinToString(" · ")

/**
 * A non-positive timestamp counts as unknown and yields null, which detailLine drops through
 * listOfNotNull; with a size but createdAt 0, the line is only the size text.
 */
private fun dateLabel(context: Context, millis: Long): String? =
    if (millis <= 0) null
    else DateUtils.formatDateTime(
        context, millis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH,
    )

/** Month-and-year header labels for the month-grouped media grid. */
private fun monthLabel(context: Context, millis: Long): String =
    if (millis <= 0) "Earlier"
    else DateUtils.formatDateTime(
        context, millis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_YEAR,
    )

/** Decode a frame from a (decrypted, already-local) video file for the gallery tile. Off-thread. */
private suspend fun videoThumbnail(path: String): ImageBitmap? = withContext(Dispatchers.IO) {
    // The retriever holds native resources, so the finally block releases it on every path.
    val r = MediaMetadataRetriever()
    try {
        // A missing or unreadable file throws here, and the catch turns that into no thumbnail.
        r.setDataSource(path)
        // frameAtTime can return null, which passes through as no thumbnail.
        r.frameAtTime?.asImageBitmap()
    } catch (_: Exception) {
        null
    } finally {
        // Release is wrapped too, so an error while freeing cannot replace the frame or null
        // already produced.
        runCatching { r.release() }
    }
}
