package uk.co.beltebex.cipher.testing

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import stubs.host.composeRoots

/** Keys a PIN into the keypad on top and presses OK. */
fun enterPin(pin: String) {
    pin.forEach { click("$it") }
    click("OK")
}

/** Types a password into the field on top and presses [action]. */
fun enterPassword(secret: String, action: String = "Unlock") {
    type("Password", secret)
    click(action)
}

/** Flips the switch in the row labelled [label]; returns whether it is on afterwards. */
fun flipSwitchBeside(label: String): Boolean {
    fun switch() = node(label)!!.parent!!.children.first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    waitFor(label)
    val before = switch().config[SemanticsProperties.ToggleableState]
    switch().config[SemanticsActions.OnClick].action!!.invoke()
    waitUntil("the switch by '$label' to move") { switch().config[SemanticsProperties.ToggleableState] != before }
    return switch().config[SemanticsProperties.ToggleableState] == ToggleableState.On
}

/**
 * Draws a pattern through [cells] (0-8, row by row) on the pattern grid in the topmost window, as a
 * finger does: the grid has no semantics, so its place comes from the layout and touches go to the
 * window's Compose view.
 */
fun drawPattern(vararg cells: Int) {
    waitUntil("a pattern grid") { patternGrid() != null }
    val (root, box) = patternGrid()!!
    val cell = box.width / 3
    val points = cells.map { Offset(box.left + (it % 3 + 0.5f) * cell, box.top + (it / 3 + 0.5f) * cell) }
    val down = SystemClock.uptimeMillis()
    var t = down
    fun send(action: Int, p: Offset) {
        val e = MotionEvent.obtain(down, t, action, p.x, p.y, 0)
        root.view.dispatchTouchEvent(e)
        e.recycle()
        t += 10
    }
    send(MotionEvent.ACTION_DOWN, points.first())
    points.zipWithNext().forEach { (a, b) -> (1..8).forEach { send(MotionEvent.ACTION_MOVE, a + (b - a) * (it / 8f)) } }
    send(MotionEvent.ACTION_UP, points.last())
    idle()
}

/** The topmost window's pattern grid (the square, aspect-ratio box) in its root's coordinates. */
private fun patternGrid(): Pair<ViewRootForTest, Rect>? = composeRoots().reversed().firstNotNullOfOrNull { root ->
    findLayout(root.semanticsOwner.rootSemanticsNode.layoutInfo) { info ->
        info.isPlaced && info.getModifierInfo().any { it.modifier.javaClass.simpleName == "AspectRatioElement" }
    }?.let { root to it.coordinates.boundsInRoot() }
}

private fun findLayout(info: LayoutInfo, found: (LayoutInfo) -> Boolean): LayoutInfo? {
    if (found(info)) return info
    // LayoutNode keeps its children internal; its compiled getter is public.
    val children = info.javaClass.getMethod("getChildren\$ui_release").invoke(info) as List<*>
    return children.firstNotNullOfOrNull { findLayout(it as LayoutInfo, found) }
}
