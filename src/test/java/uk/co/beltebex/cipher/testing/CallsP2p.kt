package uk.co.beltebex.cipher.testing

import android.Manifest
import android.content.Intent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.host.composeRoots
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.car.CarEntryPoint

/** The app's own singletons that no activity holds (repository, messaging). */
val appDeps: CarEntryPoint get() = EntryPointAccessors.fromApplication(app, CarEntryPoint::class.java)

/** This app signed in, a befriended peer with its socket up, and the direct chat between them. */
class DirectChat(val peer: PeerDevice, val conversationId: String)

fun directChat(peerName: String = "Bob"): DirectChat {
    signUp(app.sessionManager)
    val peer = PeerDevice().signUp(peerName)
    val conversationId = runBlocking {
        peer.repository.sendFriendRequestTo(app.tokenStore.accountId!!).getOrThrow()
        appDeps.repository().sendFriendRequestTo(peer.tokens.accountId!!).getOrThrow()
        appDeps.repository().startDirectByAccountId(peer.tokens.accountId!!).getOrThrow().id
    }
    return DirectChat(peer, conversationId)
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
 * Lays every Compose root out again. Robolectric draws nothing, so after the first layout a new
 * screen (a navigation, the call screen) is composed but never placed, and Ui.kt's idle() does not
 * place it either.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
fun relayout() = composeRoots().forEach { it.measureAndLayoutForTest() }

/** [waitFor], laying out as it waits. */
fun see(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil("'$text'", timeoutMs) { relayout(); shows(text, substring) }

/** [click], once the control has been laid out. */
fun press(text: String, substring: Boolean = false) {
    see(text, substring)
    click(text, substring)
}
