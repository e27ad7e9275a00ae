/*
 * Builds the app's root Compose tree from values and objects held by the activity. When a lock
 * method is set and the app is not unlocked, only the lock panel is composed, and its callbacks go
 * through the activity's lock store, lock manager and wipe controller. Otherwise the navigation
 * graph fills the screen. The call screen covers it whenever the call manager's state flow holds a
 * call, and a pending direct-chat offer from the P2P manager raises a dialog. CallScreen picks its
 * status text and buttons from the call's stage, CallVideo hosts the video renderers, and
 * CallButton draws each round button.
 */
package uk.co.beltebex.cipher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import uk.co.beltebex.cipher.messaging.call.CallManager
import uk.co.beltebex.cipher.messaging.call.CallStage
import uk.co.beltebex.cipher.messaging.call.CallUiState
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.ui.lock.LockPanel
import uk.co.beltebex.cipher.ui.lock.methodLabel
import uk.co.beltebex.cipher.ui.nav.CipherNavGraph
import uk.co.beltebex.cipher.ui.nav.Routes

/**
 * The app's root: the app-lock gate first, then the call screen over everything while a call is
 * ringing or live, the prompt for an incoming direct (P2P) chat, and the navigation graph.
 */
@Composable
fun CipherApp(
    activity: MainActivity,
    startLoggedIn: Boolean,
    pendingVerifyEmail: String?,
    openSettingsOnStart: Boolean,
    openFriendsOnStart: Boolean,
    answerCallId: String?,
    openConversationId: String?,
    deepLinkCodeOnStart: String?,
    lockMethod: LockMethod,
    appUnlocked: Boolean,
    biometricEnabled: Boolean,
) {
    // Both conditions must hold, so with LockMethod.NONE the app opens at once whatever
    // appUnlocked says; once the caller passes appUnlocked as true, this branch is skipped and the
    // main UI is composed.
    if (lockMethod != LockMethod.NONE && !appUnlocked) {
        // The scope belongs to this composition, so a duress wipe started from it is cancelled if
        // the lock panel leaves the composition before the coroutine finishes.
        val scope = rememberCoroutineScope()
        LockPanel(
            title = "Cipher is locked",
            subtitle = { "Enter your ${methodLabel(it)} to open Cipher" },
            method = lockMethod,
            biometricEnabled = biometricEnabled,
            initialLockoutSeconds = activity.lockStore.lockoutSecondsRemaining(LockScope.App),
            verify = { secret -> activity.lockStore.verify(LockScope.App, secret) },
            onUnlocked = { activity.lockManager.unlockApp() },
            // The duress credential opens the app as usual while the chosen depth is wiped.
            onDuress = { result ->
                scope.launch {
                    // The wipe runs on the IO dispatcher to keep disk work off the main thread,
                    // and unlockAppDuress runs only after it returns, so the app does not open
                    // before the chosen depth is wiped; if wipe throws, the unlock is never
                    // reached.
                    withContext(Dispatchers.IO) { activity.wipeController.wipe(result.wipeScope, result.depth) }
                    activity.lockManager.unlockAppDuress()
                }
            },
        )
        // Returning here keeps the call screen, the navigation graph and the P2P dialog out of the
        // composition while the app is locked.
        return
    }

    val navController = rememberNavController()
    // The flow is collected only while the activity is at least started; a null value means there
    // is no call, so no call screen is drawn.
    val call by activity.callManager.state.collectAsStateWithLifecycle()
    // The P2P manager comes from the application object, so this cast requires the activity to run
    // under CipherApplication.
    val p2pManager = (activity.application as CipherApplication).p2pManager
    val incomingP2p by p2pManager.incoming.collectAsStateWithLifecycle()

    // Box stacks its children in order, so the call screen, composed after the graph, is drawn
    // over it.
    Box(Modifier.fillMaxSize()) {
        CipherNavGraph(
            startLoggedIn = startLoggedIn,
            openSettings = openSettingsOnStart,
            openFriends = openFriendsOnStart,
            openConversationId = openConversationId,
            deepLinkCode = deepLinkCodeOnStart,
            pendingVerifyEmail = pendingVerifyEmail,
            navController = navController,
        )
        // answered is true only when answerCallId equals this call's id; CallScreen then shows the
        // in-call controls instead of answer and decline for a ringing call.
        call?.let { CallScreen(it, activity.callManager, answered = answerCallId == it.callId) }
    }

    // The dialog stays up while the offer is non-null; Open navigates without calling
    // clearIncoming, whereas Decline and dismissing clear the offer, which removes the dialog.
    incomingP2p?.let { offer ->
        AlertDialog(
            onDismissRequest = { p2pManager.clearIncoming() },
            title = { Text("Direct chat request") },
            text = { Text("A contact wants to chat directly, device to device.") },
            // The P2P screen adopts the waiting offer for its conversation.
            confirmButton = { TextButton(onClick = { navController.navigate(Routes.p2p(offer.conversationId)) }) { Text("Open") } },
            dismissButton = { TextButton(onClick = { p2pManager.clearIncoming() }) { Text("Decline") } },
        )
    }
}

/** Ringing (answer/decline) or in a call (mic, camera, speaker, hang up), over the whole app. */
@Composable
private fun CallScreen(call: CallUiState, callManager: CallManager, answered: Boolean) {
    // An opaque, full-size surface hides the app underneath while a call is shown.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // SpaceBetween pins the caller details to the top and the buttons to the bottom, and the
        // video row, when present, takes the space between through its weight.
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(48.dp))
                // With no avatar URL no image is drawn; the name and status text still show.
                if (call.avatarUrl != null) {
                    AsyncImage(call.avatarUrl, contentDescription = null, modifier = Modifier.size(96.dp))
                }
                // A null peer name falls back to a fixed title.
                Text(call.peerName ?: "Cipher call", style = MaterialTheme.typography.headlineSmall)
                Text(
                    when (call.stage) {
                        CallStage.RINGING_OUT -> "Ringing…"
                        CallStage.RINGING_IN -> if (call.video) "Incoming video call" else "Incoming call"
                        CallStage.CONNECTING -> "Connecting…"
                        CallStage.ACTIVE -> if (call.participantCount > 0) "Connected" else "Waiting for the other side…"
                        CallStage.ENDED -> call.errorMessage ?: "Call ended"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Video tiles show for a video call in every stage except RINGING_IN, so an incoming
            // video call shows no tiles while it is still ringing.
            if (call.video && call.stage != CallStage.RINGING_IN) {
                // Read again on each change of the call's state, so the tiles follow the room it joins.
                CallVideo(callManager, callManager.activeRoom(), Modifier.weight(1f).padding(vertical = 16.dp))
            }
            // An unanswered incoming call gets Decline and Answer; if answered is true while the
            // stage is still RINGING_IN, the next branch draws the in-call controls instead.
            if (call.stage == CallStage.RINGING_IN && !answered) {
                Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                    CallButton(Icons.Default.CallEnd, "Decline", Color(0xFFD1242F)) { callManager.declineIncoming() }
                    CallButton(Icons.Default.Call, "Answer", Color(0xFF2E9E72)) { callManager.acceptIncoming() }
                }
            } else if (call.stage != CallStage.ENDED) {
                // In-call controls for RINGING_OUT, CONNECTING, ACTIVE and an answered RINGING_IN.
                // Each icon and label follows the current state; for example, with micEnabled true
                // the button shows the Mic icon labelled Mute, and tapping it calls toggleMic.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    CallButton(if (call.micEnabled) Icons.Default.Mic else Icons.Default.MicOff,
                        if (call.micEnabled) "Mute" else "Unmute", MaterialTheme.colorScheme.secondary) { callManager.toggleMic() }
                    CallButton(if (call.cameraEnabled) Icons.Default.Videocam else Icons.Default.VideocamOff,
                        if (call.cameraEnabled) "Camera off" else "Camera on", MaterialTheme.colorScheme.secondary) { callManager.toggleCamera() }
                    CallButton(if (call.speakerOn) Icons.Default.VolumeUp else Icons.Default.PhoneInTalk,
                        if (call.speakerOn) "Earpiece" else "Speaker", MaterialTheme.colorScheme.secondary) { callManager.toggleSpeaker() }
                    CallButton(Icons.Default.CallEnd, "Hang up", Color(0xFFD1242F)) { callManager.hangup() }
                }
            } else {
                // A failed call keeps its message here until closed; closing clears the state.
                CallButton(Icons.Default.CallEnd, "Close", MaterialTheme.colorScheme.secondary) { callManager.hangup() }
            }
        }
    }
}

/**
 * The peer's and this device's video tiles. Once in a [room], each hosts LiveKit's renderer,
 * initialised for that room and bound to its slot while shown.
 */
@Composable
private fun CallVideo(callManager: CallManager, room: Room?, modifier: Modifier) {
    // Two tiles of equal weight side by side, the remote one first, each filling the row's height.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair gives the call manager's slot key for the tile and the caption drawn on it.
        listOf(CallManager.SLOT_REMOTE to "Them", CallManager.SLOT_LOCAL to "You").forEach { (slot, label) ->
            Surface(Modifier.weight(1f).fillMaxHeight(), color = Color.Black, shape = MaterialTheme.shapes.medium) {
                Box(contentAlignment = Alignment.BottomStart) {
                    // With no room yet, the tile stays a black box with only its caption.
                    if (room != null) {
                        AndroidView(
                            factory = { context ->
                                TextureViewRenderer(context).also { renderer ->
                                    room.initVideoRenderer(renderer)
                                    // Binding comes after initVideoRenderer, so the call manager
                                    // is handed a renderer already set up for this room; onRelease
                                    // below unbinds it from the same slot before releasing it.
                                    callManager.bindVideoSink(slot, renderer)
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            onRelease = { renderer ->
                                callManager.unbindVideoSink(slot, renderer)
                                renderer.release()
                            },
                        )
                    }
                    // The caption is composed after the video, so it is drawn on top at the
                    // bottom-left corner.
                    Text(label, color = Color.White, modifier = Modifier.padding(8.dp))
                }
            }
        }
    }
}

/**
 * A round 64 dp button filled with the given colour, a white icon and the label beneath; the label
 * also serves as the icon's content description.
 */
@Composable
private fun CallButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Color.White),
        ) { Icon(icon, contentDescription = label) }
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}
