package uk.co.beltebex.cipher.ui.messaging

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.MissedVideoCall
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import uk.co.beltebex.cipher.messaging.DecryptedMessage
import uk.co.beltebex.cipher.messaging.formatCallDuration
import uk.co.beltebex.cipher.ui.lock.LockPanel
import uk.co.beltebex.cipher.ui.lock.methodLabel

/** Human time-of-day for each message, rendered under the bubble at the screen edge nearest the sender. Locale-aware. */
private val MESSAGE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

/** Consecutive image messages from the same sender sent at most this far apart stack into one gallery. */
private const val GALLERY_WINDOW_MS = 120_000L

/**
 * The conversation view: the message list with its composer and the attachment preview sheet. A gated (locked)
 * chat shows only the unlock prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationDetailScreen(
    onBack: () -> Unit,
    onSettings: () -> Unit = {},
    onOpenP2p: () -> Unit = {},
    viewModel: ConversationDetailViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val gated by viewModel.gated.collectAsStateWithLifecycle()
    val notEnforceable by viewModel.notEnforceable.collectAsStateWithLifecycle()
    val lockMethod by viewModel.lockMethod.collectAsStateWithLifecycle()
    val biometricEnabled by viewModel.biometricEnabled.collectAsStateWithLifecycle()
    val wallpaper by viewModel.wallpaper.collectAsStateWithLifecycle()
    val chatTitle by viewModel.title.collectAsStateWithLifecycle()
    // Hoisted above the `if (gated)` early return below.
    val listState = rememberLazyListState()
    // Non-null while a picked/captured attachment is awaiting the preview sheet's confirm.
    var pendingSend by remember { mutableStateOf<PendingSend?>(null) }
    // Stack runs of images into one gallery bubble before rendering.
    val chatItems = remember(state.messages) { groupChatItems(state.messages) }
    val context = LocalContext.current
    var pendingCallVideo by remember { mutableStateOf<Boolean?>(null) } // the call awaiting mic/camera grant
    val callPermissions = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        pendingCallVideo?.let { v ->
            pendingCallVideo = null
            viewModel.placeCall(v)
        }
    }
    fun startCall(video: Boolean) {
        // Only permissions not yet granted are requested. A voice call never asks for the camera.
        val needed = buildList {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.RECORD_AUDIO,
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) add(android.Manifest.permission.RECORD_AUDIO)
            if (video && androidx.core.content.ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.CAMERA,
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) add(android.Manifest.permission.CAMERA)
        }
        // When everything is already granted, the call is placed at once and no permission dialog
        // is launched.
        if (needed.isEmpty()) {
            viewModel.placeCall(video)
        } else {
            pendingCallVideo = video
            callPermissions.launch(needed.toTypedArray())
        }
    }

    // Keep the newest message in view: scroll to the bottom on first open and whenever the item count changes.
    // An empty list never scrolls.
    LaunchedEffect(chatItems.size) {
        // The index of the last item is size − 1. Keying the effect on the count means edits that
        // keep the count the same do not scroll.
        if (chatItems.isNotEmpty()) listState.animateScrollToItem(chatItems.size - 1)
    }
    // Reload the wallpaper on every resume (coming back from Settings can have set or cleared it).
    androidx.lifecycle.compose.LifecycleResumeEffect(Unit) {
        viewModel.loadWallpaper()
        viewModel.onScreenResumed()
        // Runs on both pause and leaving composition, so the paused notice is sent even when the
        // screen is removed without a pause first.
        onPauseOrDispose { viewModel.onScreenPaused((context as? android.app.Activity)?.isChangingConfigurations == true) }
    }

    // Everything remembered above runs in both branches, so the list position and any staged
    // attachment survive while the chat is locked and then unlocked.
    if (gated) {
        // A locked chat shows only the unlock prompt.
        Scaffold(topBar = {
            TopAppBar(title = { }, navigationIcon = { BackNavigationIcon(onBack) })
        }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                LockPanel(
                    "Locked chat",
                    { "Enter your ${methodLabel(it)} to view this conversation" },
                    lockMethod,
                    biometricEnabled,
                    viewModel.lockoutSecondsRemaining(),
                    viewModel::verifyUnlock,
                    viewModel::onUnlocked,
                    onDuress = viewModel::onDuress,
                )
            }
        }
        return
    }

    // In selection mode, back clears the selection and the top bar swaps to a selection header with bulk actions.
    BackHandler(enabled = state.selectionMode) { viewModel.clearSelection() }
    // The outer Box holds the Scaffold and the preview sheet side by side, so the sheet is
    // composed over the whole screen, not inside the content padding.
    Box(Modifier.fillMaxSize()) {

    Scaffold(
        topBar = {
            if (state.selectionMode) {
                // The close icon clears the selection, like the system back gesture.
                TopAppBar(
                    title = { SelectionTitle(state) },
                    navigationIcon = { SelectionClose(viewModel) },
                    actions = { SelectionActions(viewModel) },
                )
            } else {
                TopAppBar(
                    title = { ConversationTitle(chatTitle) },
                    navigationIcon = { BackNavigationIcon(onBack) },
                    actions = {
                        IconButton(onClick = { startCall(false) }) {
                            Icon(Icons.Filled.Call, contentDescription = "Voice call")
                        }
                        IconButton(onClick = { startCall(true) }) {
                            Icon(Icons.Filled.Videocam, contentDescription = "Video call")
                        }
                        IconButton(onClick = onOpenP2p) {
                            Icon(Icons.Filled.Wifi, contentDescription = "Peer-to-peer")
                        }
                        IconButton(onClick = onSettings) {
                            Icon(Icons.Filled.Settings, contentDescription = "Chat settings")
                        }
                    },
                )
            }
        },
        // The composer stages picked/captured attachments for the preview sheet below.
        bottomBar = {
            ConversationComposer(viewModel, state) { pendingSend = it }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The wallpaper is composed first so the banners and message list draw on top of it.
            // When there is no wallpaper, the theme background shows through.
            wallpaper?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(Modifier.fillMaxSize()) {
                // Shown when the chat is marked locked but no lock can enforce it.
                if (notEnforceable) {
                    Text(
                        text = "This chat is marked locked, but has no lock set — set a message lock in Settings, " +
                            "or a chat lock in chat settings, to enforce it.",
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // A decrypt/load error shows here.
                state.error?.let {
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                }

                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Stable keys keep each row's state with its item when grouping merges or
                    // splits items.
                    items(count = chatItems.size, key = { chatItems[it].key }) { index ->
                        // Selection is computed per item, so a gallery reports one selection state
                        // for all of its images.
                        ConversationItemContent(chatItems, index, viewModel, state)
                    }
                }
            }
        }
    }

    // The attachment preview: the picker/capture only stages an item, and nothing is sent until the sheet
    // confirms it. Cancelling a capture deletes its file.
    pendingSend?.let { pending ->
        AttachmentPreviewSheet(
            pending = pending,
            uriFor = { f -> viewModel.contentUriFor(f) },
            onCancel = {
                if (pending is PendingSend.Capture) pending.file.delete()
                pendingSend = null
            },
            onSend = { viewOnce, expiresInMs ->
                when (pending) {
                    is PendingSend.Media -> viewModel.sendUris(pending.uris, viewOnce, expiresInMs)
                    is PendingSend.Capture -> viewModel.sendCapturedFile(
                        pending.file, pending.kind, pending.mime, viewOnce, expiresInMs,
                    )
                }
                pendingSend = null
            },
        )
    }
    } // outer Box
}

@Composable
internal fun MessageBubble(
    message: DecryptedMessage,
    model: ConversationDetailViewModel,
    selection: MessageSelection,
) {
    // Own messages sit on the end edge and others on the start edge, which mirrors in
    // right-to-left layouts.
    val align = if (message.mine) Alignment.End else Alignment.Start
    val bubbleColor = if (message.mine) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = if (message.mine) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // Stretch the column to the full row width so `align` positions the bubble and its time line at the
    // sender's side of the screen.
    Column(Modifier.fillMaxWidth().selectionHighlight(selection.selected), horizontalAlignment = align) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = bubbleColor,
            // Cap the bubble width (it hugs narrow content) but don't force full width for text.
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            if (message.isCall) {
                CallRecordContent(message, contentColor, selection)
            } else if (message.isAttachment) {
                AttachmentContent(message, contentColor, model, selection)
            } else {
                Text(
                    text = message.text,
                    modifier = Modifier.selectableMessage(selection).padding(10.dp),
                    color = contentColor,
                )
            }
        }
        MessageTime(message.createdAt)
    }
}

/** A call-history record (voice/video, answered/missed/declined) rendered in the conversation. */
@Composable
private fun CallRecordContent(message: DecryptedMessage, contentColor: Color, selection: MessageSelection) {
    val call = message.call
    if (call == null) {
        // No call record attached: fall back to the message text.
        Text(
            text = message.text,
            modifier = Modifier.selectableMessage(selection).padding(10.dp),
            color = contentColor,
        )
        return
    }
    // Any outcome other than "answered" counts as unanswered, which picks the missed icon and the
    // error tint for incoming calls.
    val answered = call.outcome == "answered"
    val icon = when {
        answered && call.video -> Icons.Filled.Videocam
        answered -> Icons.Filled.Call
        call.video -> Icons.Filled.MissedVideoCall
        else -> Icons.Filled.CallMissed
    }
    val title = if (call.video) "Video call" else "Voice call"
    val pretty = formatMessageTime(call.startedAt)
    // Outcomes other than "answered" and "declined" fall through to the no-answer wording. The
    // wording is phrased from the sender's side of the call.
    val detail = when (call.outcome) {
        "answered" -> {
            // A null duration shows as zero.
            val end = formatMessageTime(call.endedAt)
            "$pretty – $end · ${formatCallDuration(call.durationMs ?: 0L)}"
        }
        "declined" -> if (message.mine) "Declined · $pretty" else "You declined · $pretty"
        else -> if (message.mine) "No answer · $pretty" else "Missed · $pretty"
    }
    // A missed/declined incoming call reads in the error colour so it stands out in the history.
    val tint = if (!answered && !message.mine) MaterialTheme.colorScheme.error else contentColor
    Row(
        modifier = Modifier.selectableMessage(selection).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Column(Modifier.padding(start = 10.dp), horizontalAlignment = Alignment.Start) {
            Text(title, color = contentColor, style = MaterialTheme.typography.bodyMedium)
            Text(detail, color = contentColor.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Tints a message row's background when selected (primary at 15% alpha). */
@Composable
private fun Modifier.selectionHighlight(selected: Boolean): Modifier = if (selected) {
    background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
} else {
    this
}

/** The small time-of-day under a bubble, skipped when the message has no timestamp. Aligned to its sender's
 * edge by the enclosing `fillMaxWidth` column. */
@Composable
private fun MessageTime(createdAt: Long) {
    // A zero or negative `createdAt` is treated as missing, so no time line is drawn for it.
    if (createdAt <= 0) return
    // The label is cached per timestamp, so it is formatted with the zone and locale in effect
    // when it was first composed.
    val label = remember(createdAt) { formatMessageTime(createdAt) }
    Text(
        text = label,
        modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Locale-aware short time-of-day in the user's default zone. */
private fun formatMessageTime(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).format(MESSAGE_TIME_FORMAT)

/** Stack runs of consecutive gallery-grade image messages (kind image, not view-once) from the same sender,
 * each sent within [GALLERY_WINDOW_MS] of the previous one, into one gallery item. */
private fun groupChatItems(messages: List<DecryptedMessage>): List<ChatItem> {
    val items = mutableListOf<ChatItem>()
    var run = mutableListOf<DecryptedMessage>()
    fun flush() {
        when {
            run.isEmpty() -> Unit
            // Only runs of two or more images become a gallery. A lone image falls back to a
            // Single so it renders as an ordinary bubble. The gallery gets a copy of the run, so
            // resetting `run` afterwards cannot change it.
            run.size >= 2 -> items += ChatItem.Gallery(run.toList())
            else -> items += ChatItem.Single(run.first())
        }
        // `run` is reset after every flush, so calling `flush` on an empty run only leaves it
        // empty.
        run = mutableListOf()
    }
    // Messages are walked in list order. Each gallery-grade image either extends the open run or
    // starts a new one, and every other message closes the run and is emitted on its own, so the
    // output keeps the input order.
    for (m in messages) {
        val galleryGrade = m.kind == "image" && !m.viewOnce
        // A different sender, a non-image or view-once message, or a gap over the window breaks
        // the run. A run is only extended here, never started.
        if (galleryGrade && run.isNotEmpty() &&
            run.last().senderAccountId == m.senderAccountId &&
            kotlin.math.abs(m.createdAt - run.last().createdAt) <= GALLERY_WINDOW_MS
        ) {
            run += m
        } else {
            flush()
            // Any open run is flushed before this message is emitted, so an image run never
            // absorbs or reorders an interleaved non-image message.
            if (galleryGrade) run += m else items += ChatItem.Single(m)
        }
    }
    // The loop only flushes when a run is broken, so a run that reaches the end of the list is
    // emitted here. An empty message list yields an empty item list.
    flush()
    return items
}

/** A stacked-images gallery item: its grid lives in [ImageGallery], this bubble just wraps it and timestamps it
 * with the last image's time. */
@Composable
internal fun GalleryBubble(
    messages: List<DecryptedMessage>,
    viewModel: ConversationDetailViewModel,
    selection: MessageSelection,
) {
    // Grouping only stacks messages from one sender, so the first message's `mine` flag decides
    // the side and colour for the whole gallery.
    val align = if (messages.first().mine) Alignment.End else Alignment.Start
    val bubbleColor = if (messages.first().mine) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    Column(Modifier.fillMaxWidth().selectionHighlight(selection.selected), horizontalAlignment = align) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = bubbleColor,
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            ImageGallery(
                messages, viewModel, selection,
            )
        }
        // The gallery is timestamped with its newest image, matching where the run ended.
        MessageTime(messages.last().createdAt)
    }
}
