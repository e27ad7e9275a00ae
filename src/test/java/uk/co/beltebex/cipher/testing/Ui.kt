package uk.co.beltebex.cipher.testing

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.host.composeRoots
import stubs.host.layoutFrame
import stubs.host.labelsOf
import stubs.host.screenTexts

/** Runs the main looper a frame ahead and lays out, so posted work and Compose frames happen. */
fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    layoutFrame()
}

/** Lets the app's main-thread and background work run until [condition] holds. */
fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on screen: ${screenTexts()}")
        Thread.sleep(15)
    }
}

private fun allNodes(): List<SemanticsNode> =
    composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

/** The node showing [text] (exactly, or containing it); the topmost window's wins. */
fun node(text: String, substring: Boolean = false): SemanticsNode? =
    allNodes().lastOrNull { n -> labelsOf(n).any { if (substring) text in it else it == text } }

fun shows(text: String, substring: Boolean = false) = node(text, substring) != null

fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil("'$text'", timeoutMs) { shows(text, substring) }

fun waitGone(text: String, timeoutMs: Long = 30_000) = waitUntil("'$text' to go", timeoutMs) { !shows(text) }

private fun SemanticsNode.upTo(found: (SemanticsNode) -> Boolean): SemanticsNode? {
    var n: SemanticsNode? = this
    while (n != null && !found(n)) n = n.parent
    return n
}

/** Clicks the control that shows [text] (its own or an enclosing clickable). */
fun click(text: String, substring: Boolean = false) {
    waitFor(text, substring)
    val target = node(text, substring)!!.upTo { it.config.getOrNull(SemanticsActions.OnClick) != null }
        ?: throw AssertionError("nothing clickable shows '$text'")
    target.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

fun longClick(text: String, substring: Boolean = false) {
    waitFor(text, substring)
    val target = node(text, substring)!!.upTo { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
        ?: throw AssertionError("nothing long-clickable shows '$text'")
    target.config[SemanticsActions.OnLongClick].action!!.invoke()
    idle()
}

/** Types [value] into the text field labelled (or currently showing) [label]. */
fun type(label: String, value: String) {
    waitFor(label)
    val field = node(label)!!.upTo { it.config.getOrNull(SemanticsActions.SetText) != null }
        ?: throw AssertionError("no text field at '$label'")
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idle()
}

/** Scrolls the scrollable containers on screen down until [text] shows. */
fun scrollTo(text: String, substring: Boolean = false) {
    repeat(40) {
        if (shows(text, substring)) return
        val moved = allNodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }
            .map { it.invoke(0f, 400f) }
        idle()
        if (moved.none { it }) throw AssertionError("'$text' not found while scrolling; on screen: ${screenTexts()}")
    }
    waitFor(text, substring)
}
