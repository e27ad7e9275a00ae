package uk.co.beltebex.cipher.testing

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.host.composeRoots
import stubs.host.labelsOf
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.car.CarEntryPoint
import uk.co.beltebex.cipher.messaging.call.CallActionReceiver
import uk.co.beltebex.cipher.messaging.call.CallActionReceiver_GeneratedInjector
import uk.co.beltebex.cipher.messaging.call.CallManager

/** The app's own singletons that no activity holds (repository, messaging). */

/** This app signed in, a befriended peer with its socket up, and the direct chat between them. */
class DirectChat(val peer: PeerDevice, val conversationId: String)

fun directChat(peerName: String = "Bob"): DirectChat {
    signUp(app.sessionManager)
    val peer = PeerDevice().signUp(peerName)
    val id = directChatWith(peer)
    waitUntil("the peer's socket") { online(peer.tokens.accountId!!) }
    return DirectChat(peer, id)
}

/** Whether the server sees a socket of [accountId] open. */
fun online(accountId: String): Boolean = runBlocking { appDeps.api().presence(accountId) }.devices.any { it.online }

/** Brings this app's socket up as coming to the foreground does. */
fun appOnline() {
    // MainActivity holds the call manager while the app is up; it hears the socket's call frames.
    appCalls
    app.p2pManager.onForeground()
    waitUntil("the app's socket") { online(app.tokenStore.accountId!!) }
}

/** Opens the chat as its notification or shortcut does. */
fun openChat(conversationId: String) = launch(
    Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_CONVERSATION)
        .putExtra(MainActivity.EXTRA_CONVERSATION_ID, conversationId),
)

/** The user allowed the microphone and camera (the host grants runtime permissions). */
fun grantCallPermissions() =
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

/**
 * Clicks the control showing [text] once laid out. Unlike [click] it takes any clickable that shows
 * it, as a call button carries its label both on its icon and under it.
 */
fun press(text: String, substring: Boolean = false) {
    waitFor(text, substring)
    val target = composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
        .filter { n -> labelsOf(n).any { if (substring) text in it else it == text } }
        .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } }
        .lastOrNull() ?: throw AssertionError("nothing clickable shows '$text'")
    target.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** This app's call manager (the singleton MainActivity and the notification actions use). */
val appCalls: CallManager
    get() = CallActionReceiver().also { (app.generatedComponent() as CallActionReceiver_GeneratedInjector).injectCallActionReceiver(it) }.callManager
