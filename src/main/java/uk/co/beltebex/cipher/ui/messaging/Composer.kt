/*
 * Draws the conversation's bottom composer row from ConversationUiState, reading its input,
 * sending, recording and recordingStartMs, and passes every user action out through the callbacks
 * it is given. Attach actions go through Activity Result launchers: the gallery and document
 * pickers hand back Uris, while photo and video capture first create a file, keep it in
 * pendingCapture and get it back in the launcher's result. Camera actions wait for a permission
 * check, and a denied request drops the action. The mic uses a raw pointer gesture rather than
 * clicks, so a single press calls start and then exactly one of send or cancel.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay

/** Distance (px, negative = leftwards) the finger must slide to cancel recording. */
private const val CANCEL_SLIDE_PX = -140f

/**
 * The composer: an attach menu for sending images/video/files, a text field,
 * and a push-to-record mic — hold to record a voice note, release to send,
 * slide left to cancel (a Send button replaces the mic once there is text to send).
 */
@Suppress("LongParameterList")
@Composable
fun MessageComposer(
    state: ConversationUiState,
    onInput: (String) -> Unit,
    onSendText: () -> Unit,
    onSendUri: (Uri, String?) -> Unit,
    onMediaSelected: (PendingSend) -> Unit,
    newCaptureFile: (String) -> File,
    contentUriFor: (File) -> Uri,
    onStartRecording: () -> Unit,
    onStopSendRecording: () -> Unit,
    onCancelRecording: () -> Unit,
) {
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    // Filled just before a camera launch and cleared by whichever capture result arrives, so that
    // result can find or delete the file it was writing to.
    var pendingCapture by remember { mutableStateOf<File?>(null) }
    // Holds the camera action waiting on the permission dialog; there is one slot, so a second
    // request made before the result arrives replaces the first.
    var pendingPermissionAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Read once at first composition; after that only the requestAudio result changes it.
    var hasAudioPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }

    // The picker returns an empty list when the user backs out, so nothing is sent in that case.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            onMediaSelected(PendingSend.Media(uris))
        }
    }
    // OpenDocument yields null on cancel; a chosen file goes straight to onSendUri with a null
    // second argument, skipping onMediaSelected.
    val pickDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) onSendUri(uri, null) }

    // The pending file is read and cleared before branching so no later capture sees a stale file;
    // a failed or cancelled shot deletes it, so no empty capture files are left behind.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingCapture
        pendingCapture = null
        if (ok && file != null) {
            onMediaSelected(
                PendingSend.Capture(
                    file,
                    "image",
                    "image/jpeg",
                ),
            )
        } else {
            file?.delete()
        }
    }
    // Same pattern as the photo launcher, but labelled "video" with MIME type video/mp4.
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val file = pendingCapture
        pendingCapture = null
        if (ok && file != null) {
            onMediaSelected(
                PendingSend.Capture(
                    file,
                    "video",
                    "video/mp4",
                ),
            )
        } else {
            file?.delete()
        }
    }

    // The stored action is cleared before it runs, so it runs at most once, and a denial simply
    // discards it.
    val requestCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val action = pendingPermissionAction
        pendingPermissionAction = null
        if (granted) action?.invoke()
    }

    // Runs the action at once if CAMERA is already granted; otherwise it parks the action and
    // asks, and requestCamera runs it only on a grant.
    fun withCamera(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pendingPermissionAction = action
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    // Mic permission for push-to-record: requested when the mic is pressed without it.
    val requestAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasAudioPermission = granted }

    Row(
        modifier = Modifier.fillMaxWidth().imePadding().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Attaching is blocked while a send is in flight or a voice note is being held.
        IconButton(onClick = { menuOpen = true }, enabled = !state.sending && !state.recording) {
            Icon(Icons.Filled.Add, contentDescription = "Attach")
        }
        AttachMenu(
            expanded = menuOpen,
            onDismiss = { menuOpen = false },
            onPickMedia = {
                menuOpen = false
                pickMedia.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            },
            onTakePhoto = {
                menuOpen = false
                withCamera {
                    // The file is created and registered before launching so the result callback
                    // can find it; contentUriFor turns it into the output Uri the capture contract
                    // writes to.
                    val file = newCaptureFile("jpg")
                    pendingCapture = file
                    takePicture.launch(contentUriFor(file))
                }
            },
            onRecordVideo = {
                menuOpen = false
                withCamera {
                    val file = newCaptureFile("mp4")
                    pendingCapture = file
                    captureVideo.launch(contentUriFor(file))
                }
            },
            onPickFile = {
                menuOpen = false
                pickDocument.launch(arrayOf("*/*"))
            },
        )

        // While recording, hide the text field and overlay a live indicator in its place.
        Box(Modifier.weight(1f)) {
            OutlinedTextField(
                value = state.input,
                onValueChange = onInput,
                modifier = Modifier.fillMaxWidth().alpha(if (state.recording) 0f else 1f),
                placeholder = { Text("Message") },
            )
            if (state.recording) {
                RecordingIndicator(
                    state.recordingStartMs,
                    Modifier.matchParentSize(),
                )
            }
        }
        // While recording the mic stays even if text exists; swapping it for Send would remove the
        // MicButton and its pointer handler in the middle of the hold.
        if (state.input.isNotBlank() && !state.recording) {
            IconButton(onClick = onSendText, enabled = !state.sending) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        } else {
            MicButton(
                recording = state.recording,
                enabled = !state.sending,
                hasAudioPermission = hasAudioPermission,
                requestAudioPermission = { requestAudio.launch(Manifest.permission.RECORD_AUDIO) },
                onStart = onStartRecording,
                onStopSend = onStopSendRecording,
                onCancel = onCancelRecording,
            )
        }
    }
}

/** Attachment menu: pick media, take a photo, record a video or pick a file. */
@Composable
private fun AttachMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onPickMedia: () -> Unit,
    onTakePhoto: () -> Unit,
    onRecordVideo: () -> Unit,
    onPickFile: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = { Text("Photo or video") },
            onClick = onPickMedia,
            leadingIcon = { Icon(Icons.Filled.Photo, null) },
        )
        DropdownMenuItem(
            text = { Text("Take photo") },
            onClick = onTakePhoto,
            leadingIcon = { Icon(Icons.Filled.PhotoCamera, null) },
        )
        DropdownMenuItem(
            text = { Text("Record video") },
            onClick = onRecordVideo,
            leadingIcon = { Icon(Icons.Filled.Videocam, null) },
        )
        DropdownMenuItem(
            text = { Text("File") },
            onClick = onPickFile,
            leadingIcon = { Icon(Icons.Filled.InsertDriveFile, null) },
        )
    }
}

/**
 * Push-to-record mic: a touch anywhere on it starts recording and holds
 * it capturing; releasing sends, sliding left beyond [CANCEL_SLIDE_PX] cancels.
 * Without audio permission a touch requests it instead. While recording the icon
 * scales up and is tinted with the error colour.
 */
@Composable
private fun MicButton(
    recording: Boolean,
    enabled: Boolean,
    hasAudioPermission: Boolean,
    requestAudioPermission: () -> Unit,
    onStart: () -> Unit,
    onStopSend: () -> Unit,
    onCancel: () -> Unit,
) {
    val iconTint = if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // onClick does nothing because press, release and slide are all handled by the pointerInput
    // below.
    IconButton(
        onClick = {},
        modifier = Modifier
            .size(56.dp)
            .pointerInput(hasAudioPermission, enabled) {
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false lets the press be seen even if the IconButton's
                    // own click handling consumed it first.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Without permission the press only asks for it, then waits for the finger to
                    // lift so the same press can't start recording; the user must press again
                    // after granting.
                    if (!hasAudioPermission) {
                        requestAudioPermission()
                        waitForUpOrCancellation()
                        return@awaitEachGesture
                    }
                    onStart()
                    var cancelled = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the finger that started the gesture is followed; the loop ends when
                        // that pointer lifts or drops out of the event, for example on
                        // cancellation.
                        val tracked = event.changes.firstOrNull { it.id == down.id }
                        if (tracked == null || !tracked.pressed) break
                        // dx is measured from the first touch: a down at x = 300 moved to x = 150
                        // gives dx = -150, below -140, so the recording is cancelled. The flag
                        // never resets, so sliding back does not undo it.
                        val dx = tracked.position.x - down.position.x
                        if (dx < CANCEL_SLIDE_PX) cancelled = true
                        // Consuming each move keeps other handlers from acting on the held finger.
                        tracked.consume()
                    }
                    // Every onStart is paired with exactly one of onCancel or onStopSend.
                    if (cancelled) onCancel() else onStopSend()
                }
            },
        enabled = enabled,
    ) {
        Icon(
            Icons.Filled.Mic,
            contentDescription = if (recording) "Recording — release to send" else "Hold to record",
            modifier = if (recording) Modifier.graphicsLayer(scaleX = 1.3f, scaleY = 1.3f) else Modifier,
            tint = iconTint,
        )
    }
}

/** Live recording indicator shown in the composer's text-field slot while held. */
@Composable
private fun RecordingIndicator(startMs: Long, modifier: Modifier = Modifier) {
    // Derived from the wall clock against startMs, not counted up, so it stays correct across
    // recomposition.
    var elapsed by remember { mutableStateOf(0L) }
    // Keyed on startMs, so a new recording restarts the ticker; the loop stops when the indicator
    // leaves composition.
    LaunchedEffect(startMs) {
        while (true) {
            elapsed = System.currentTimeMillis() - startMs
            // Quarter-second ticks mean the shown seconds lag the real time by at most about 250
            // ms.
            delay(250)
        }
    }
    Row(modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(8.dp))
        Text(formatDuration(elapsed), color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(12.dp))
        Text(
            "‹ slide to cancel · release to send",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Whole seconds are truncated and split into minutes and zero-padded seconds: 75,500 ms gives
 * total 75, shown as "1:15". A negative input is clamped to "0:00", and minutes are not capped, so
 * an hour shows as "60:00".
 */
fun formatDuration(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}
