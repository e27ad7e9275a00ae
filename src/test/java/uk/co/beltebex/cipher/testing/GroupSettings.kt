package uk.co.beltebex.cipher.testing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.host.composeRoots
import stubs.host.labelsOf
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.car.CarEntryPoint
import uk.co.beltebex.cipher.data.dto.ConversationDto
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager

/** The app's own singletons (repository, messaging, API) for setting up and checking. */
val appDeps: CarEntryPoint get() = EntryPointAccessors.fromApplication(app, CarEntryPoint::class.java)

val PeerDevice.accountId: String get() = tokens.accountId!!

/** The protocol manager [peer]'s messaging holds (the app keeps it private), for its own safety numbers. */
val PeerDevice.protocol: CipherProtocolManager
    get() = messaging.javaClass.getDeclaredField("protocol").apply { isAccessible = true }.get(messaging) as CipherProtocolManager

/** The conversation as [peer] (or the app's account) sees it on the server now. */
fun conversationSeenBy(peer: PeerDevice?, id: String): ConversationDto = runBlocking {
    (peer?.repository ?: appDeps.repository()).conversation(id).getOrThrow()
}

/** Opens the chat [id] as its notification or shortcut does, then its settings; the activity. */
fun openSettings(id: String): MainActivity {
    val intent = Intent(app, MainActivity::class.java)
        .setAction(MainActivity.ACTION_OPEN_CONVERSATION).putExtra(MainActivity.EXTRA_CONVERSATION_ID, id)
    val activity = launch(intent).get()
    click("Chat settings")
    waitFor("Members", substring = true)
    return activity
}

/** Every node in screen order (each window's tree depth first, children in layout order). */
private fun nodesInOrder(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    composeRoots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return out
}

/** The texts on screen after [from] and before [to]: a member row's badges and controls. */
fun textsBetween(from: String, to: String): List<String> {
    waitFor(from)
    val nodes = nodesInOrder()
    return nodes.drop(nodes.indexOfLast { from in labelsOf(it) } + 1)
        .takeWhile { to !in labelsOf(it) }.flatMap(::labelsOf)
}

/** The first text after [anchor] on screen: on a member row, its badges line. */
fun textAfter(anchor: String): String? = textsBetween(anchor, "\u0000").firstOrNull()

/** Whether the first switch after [anchor] is on. */
fun isOn(anchor: String): Boolean {
    waitFor(anchor)
    val nodes = nodesInOrder()
    return nodes.drop(nodes.indexOfLast { anchor in labelsOf(it) } + 1)
        .firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) } == ToggleableState.On
}

/** Whether the control showing [text] can be pressed. */
fun isEnabled(text: String): Boolean {
    waitFor(text)
    return generateSequence(node(text)) { it.parent }.none { it.config.getOrNull(SemanticsProperties.Disabled) != null }
}

/** Where the text [text] starts vertically on screen, in pixels. */
fun topOf(text: String): Float = node(text)!!.positionInRoot.y

/**
 * Clicks the first control after the text [anchor] that shows [action] (or, with none, the first
 * clickable, e.g. a switch): the control of that member row or settings line.
 */
fun clickAfter(anchor: String, action: String? = null) {
    waitFor(anchor)
    val nodes = nodesInOrder()
    val from = nodes.indexOfLast { anchor in labelsOf(it) }
    val clickable = { n: SemanticsNode -> n.config.getOrNull(SemanticsActions.OnClick) != null }
    val target = nodes.drop(from + 1).firstNotNullOfOrNull { n ->
        when {
            action == null -> n.takeIf(clickable)
            action in labelsOf(n) -> generateSequence(n) { it.parent }.firstOrNull(clickable)
            else -> null
        }
    } ?: throw AssertionError("no '${action ?: "control"}' after '$anchor'")
    target.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Answers the picker the screen started (GetContent) with a real PNG file, as a device's picker does. */
fun answerImagePicker(activity: MainActivity) {
    waitUntil("the image picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val started = shadowOf(activity).nextStartedActivityForResult
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(Color.rgb(30, 120, 200)) }
    val file = File(app.cacheDir, "picked-${System.nanoTime()}.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    idle()
}
