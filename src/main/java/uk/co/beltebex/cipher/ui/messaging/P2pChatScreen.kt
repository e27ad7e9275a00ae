/*
 * Renders a direct peer-to-peer conversation from the view model's single state object: a status
 * line, a scrolling list of message bubbles and a bottom composer that writes back through view
 * model callbacks. Text edits, sends and picked attachment URIs flow from P2pComposer to the view
 * model, and the new state flows back down through P2pChatScreen into the list. The composer and
 * its attach menu respond only while the status is CONNECTED. A changed peer identity or an
 * unreachable peer is shown as a blocking dialog above the chat. Tapping a bubble either opens a
 * photo in an in-app viewer or hands a file to an external app through the FileProvider.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import uk.co.beltebex.cipher.messaging.p2p.P2pMessage
import uk.co.beltebex.cipher.messaging.p2p.P2pStatus

/**
 * Built once at file level and shared by every bubble, so the localized short time pattern is not
 * rebuilt for each message.
 */
private val P2P_TIME_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

/**
 * The ephemeral peer-to-peer chat screen: a status banner, the message list and a composer that
 * is only enabled while the peer connection is up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun P2pChatScreen(
    onBack: () -> Unit,
    onSwitchToRelay: () -> Unit,
    viewModel: P2pViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen re-reads the latest state when it returns to the foreground.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This list state is shared by the auto-scroll effect below and the LazyColumn, so the effect
    // can move the list it renders.
    val listState = rememberLazyListState()

    // Keyed on the message count, so the effect restarts only when messages are added or removed,
    // not when an existing message changes. With 5 messages it scrolls to index 4; the empty guard
    // avoids asking for index -1.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.size - 1)
    }

    // The identity warning takes priority over the unreachable dialog, so at most one dialog
    // shows. Every way out of it, including tapping outside, calls onBack, so the user cannot stay
    // in the chat from here.
    if (state.identityChanged) {
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = { TextButton(onClick = onBack) { Text("Leave") } },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Security code changed") },
            text = {
                Text(
                    "${state.peerName}'s security code has changed. This happens when they " +
                        "reinstall or switch device — but it can also mean someone is " +
                        "intercepting this conversation. Verify their safety number before " +
                        "continuing.",
                )
            },
        )
    } else if (state.unreachable) {
        // Tapping outside hands control to viewModel.dismissUnreachable, while the two buttons
        // leave the screen, either toward the relay path or back.
        AlertDialog(
            onDismissRequest = viewModel::dismissUnreachable,
            confirmButton = {
                TextButton(onClick = onSwitchToRelay) { Text("Send via server") }
            },
            dismissButton = { TextButton(onClick = onBack) { Text("Cancel") } },
            icon = { Icon(Icons.Default.Info, contentDescription = null) },
            title = { Text("${state.peerName} is unreachable") },
            text = {
                Text(
                    "They don't appear to be online to peer directly, so this can't connect. " +
                        "You can send a normal end-to-end message via the server instead.",
                )
            },
        )
    }

    // The composer sits in the bottomBar slot, so the Scaffold's content padding keeps the last
    // bubbles above it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.peerName) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        bottomBar = {
            P2pComposer(
                input = state.input,
                enabled = state.status == P2pStatus.CONNECTED,
                onInputChange = viewModel::onInput,
                onSend = viewModel::send,
                onAttach = viewModel::sendAttachments,
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The banner sits above the list inside the same column, so it stays fixed while
            // messages scroll beneath it.
            EphemeralBanner(state.status)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying by id keeps each bubble's remembered state, such as its open image
                // viewer, with the same message when the list changes; Compose rejects duplicate
                // keys, so ids must be unique within the list.
                items(state.messages, key = { it.id }) {
                    P2pBubble(it)
                }
            }
        }
    }
}

@Composable
private fun EphemeralBanner(status: P2pStatus) {
    // This when has no else branch, so adding a P2pStatus value will not compile until it gets a
    // label here.
    val label = when (status) {
        P2pStatus.CONNECTING -> "Connecting peer-to-peer…"
        P2pStatus.CONNECTED -> "Peer-to-peer · messages disappear after 30 minutes"
        P2pStatus.CLOSED -> "P2P session ended"
        P2pStatus.FAILED -> "P2P connection failed"
        P2pStatus.UNREACHABLE -> "Peer unreachable"
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun P2pBubble(message: P2pMessage) {
    val context = LocalContext.current
    // The sender side sets both the column alignment and the colour pair, so own messages sit at
    // the end in primary colours and the peer's at the start in surface colours.
    val alignment = if (message.mine) Alignment.End else Alignment.Start
    val color = if (message.mine) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val textColor = if (message.mine) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // In-app full-screen image viewer: a tapped photo opens on a black overlay.
    var viewerPath by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = alignment,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(14.dp),
            color = color,
        ) {
            val localPath = message.localPath
            // An image needs both the "image" kind and a local path. Any other non-text kind with
            // a path shows a file row, and everything else falls through to plain text, including
            // an image that has no path yet.
            if (message.kind == "image" && localPath != null) {
                // The ratio is clamped so extreme photos keep a usable tile: 4000 by 1000 gives
                // 4.0, which becomes 1.6, and 500 by 2000 gives 0.25, which becomes 0.5. A missing
                // size or a zero height, which would divide by zero, falls back to a square.
                val aspectRatio =
                    if (message.width != null && message.height != null && message.height > 0) {
                        (message.width.toFloat() / message.height).coerceIn(0.5f, 1.6f)
                    } else {
                        1f
                    }
                // The fixed 220dp width and the clamped ratio set the tile's size; Crop fills the
                // tile and trims any overflow.
                AsyncImage(
                    model = File(localPath),
                    contentDescription = message.fileName ?: "Photo",
                    modifier = Modifier
                        .width(220.dp)
                        .aspectRatio(aspectRatio)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { viewerPath = localPath },
                    contentScale = ContentScale.Crop,
                )
            } else if (message.kind != "text" && localPath != null) {
                // The whole row is the tap target and passes the message's MIME type on, so the
                // external chooser can offer matching apps.
                Row(
                    modifier = Modifier
                        .padding(10.dp)
                        .clickable { openP2pFile(context, localPath, message.mime) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.InsertDriveFile,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = textColor,
                    )
                    // Falls back to the message text when no file name was recorded.
                    Text(
                        text = message.fileName ?: message.text,
                        modifier = Modifier.padding(start = 10.dp),
                        color = textColor,
                    )
                }
            } else {
                Text(
                    text = message.text,
                    modifier = Modifier.padding(10.dp),
                    color = textColor,
                )
            }
        }
        // Remembered per timestamp so the formatting runs only when receivedAt changes, not on
        // every recomposition.
        val time = remember(message.receivedAt) { formatP2pTime(message.receivedAt) }
        Text(
            text = time,
            modifier = Modifier.padding(start = 6.dp, top = 2.dp, end = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Declared outside the bubble's column so the full-screen viewer is not limited by the
    // bubble's 300dp width.
    viewerPath?.let { path ->
        Dialog(
            onDismissRequest = { viewerPath = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Dropping the platform default width lets the black box cover the whole screen; a tap
            // anywhere on it closes the viewer, just like the close button.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { viewerPath = null },
            ) {
                // Fit shows the whole photo without cropping, unlike the cropped thumbnail in the
                // bubble.
                AsyncImage(
                    model = File(path),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                // Drawn after the image inside the Box, so it stacks above the photo and stays
                // tappable.
                IconButton(
                    onClick = { viewerPath = null },
                    modifier = Modifier.padding(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/** Open a P2P-staged file in an external app via the FileProvider. Best-effort: a provider
 *  error or a missing handler app is swallowed, never crashing. */
private fun openP2pFile(context: Context, path: String, mime: String?) {
    // The authority is the package name plus ".fileprovider", which must match a provider declared
    // by the app. getUriForFile throws for a file outside that provider's configured paths, and
    // that case returns before any intent is built.
    val uri = try {
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
    } catch (_: Throwable) {
        return
    }
    val intent = Intent(Intent.ACTION_VIEW)
    // With no known MIME type the wildcard lets the chooser offer any viewer.
    intent.setDataAndType(uri, mime ?: "*/*")
    // The receiving app gets temporary read access to this content URI only through this flag;
    // without it, opening the file would fail.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (_: Throwable) {
        // No app can open this file — ignore.
    }
}

/**
 * Converts epoch milliseconds to the device's current time zone and applies the shared short
 * localized pattern, for example "14:05" or "2:05 PM" depending on locale.
 */
private fun formatP2pTime(epochMs: Long): String {
    val zone = ZoneId.systemDefault()
    return Instant.ofEpochMilli(epochMs).atZone(zone).format(P2P_TIME_FORMAT)
}

@Composable
private fun P2pComposer(
    input: String,
    enabled: Boolean,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: (List<Uri>) -> Unit,
) {
    // Tracks whether the attachment menu is open; each menu item closes it before launching its
    // picker.
    var menuOpen by remember { mutableStateOf(false) }

    // The multi-item photo picker returns an empty list on cancel, and the guard keeps onAttach
    // from being called with nothing.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris -> if (uris.isNotEmpty()) onAttach(uris) }
    // The document picker returns null on cancel; a chosen file is wrapped as a one-item list so
    // both pickers share the onAttach callback.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) onAttach(listOf(uri)) }

    // imePadding lifts the composer above the on-screen keyboard, and the outer padding is applied
    // after it.
    Row(
        modifier = Modifier.fillMaxWidth().imePadding().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The menu opens only through this button, so disabling it also blocks both pickers while
        // the peer is not connected.
        IconButton(onClick = { menuOpen = true }, enabled = enabled) {
            Icon(Icons.Default.Add, "Add attachment")
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text("Photo or video") },
                onClick = {
                    menuOpen = false
                    pickMedia.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                        ),
                    )
                },
                leadingIcon = { Icon(Icons.Default.Image, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text("File") },
                onClick = {
                    menuOpen = false
                    pickFile.launch(arrayOf("*/*"))
                },
                leadingIcon = {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null)
                },
            )
        }
        // weight(1f) gives the text field all the width left between the attach and send buttons.
        OutlinedTextField(
            value = input,
            onValueChange = onInputChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            placeholder = { Text(if (enabled) "Ephemeral message" else "Connecting…") },
        )
        // Send needs both a live connection and non-blank input, so text made only of spaces or
        // newlines cannot be sent.
        IconButton(onClick = onSend, enabled = enabled && input.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
        }
    }
}
