package uk.co.beltebex.cipher.ui.lock

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity

/**
 * Pattern lock grid of 3x3 nodes.
 *
 * Use [patternToSecret] to turn the selected node indices into a secret string (for example "0-1-2-5-8").
 *
 * @param enabled Whether touch input is accepted.
 * @param isError Whether the error colour is used for selected nodes and lines.
 * @param dotColor Colour of the resting dot grid.
 * @param activeColor Colour of selected nodes and the connecting line.
 * @param errorColor Colour used instead of [activeColor] when [isError] is set.
 * @param onComplete Callback invoked with the selected node indices when a pattern is finished.
 */
@Composable
fun PatternLock(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    dotColor: Color,
    activeColor: Color,
    errorColor: Color,
    onComplete: (List<Int>) -> Unit
) {
    // Node indices in the order they were touched; onDrag never adds a repeat.
    var selected by remember { mutableStateOf(listOf<Int>()) }
    var pointer by remember { mutableStateOf<Offset?>(null) }
    // The running drag handler reads the latest callback, not the one of its first composition.
    val currentOnComplete by rememberUpdatedState(onComplete)

    // A square box lets maxWidth stand for both sides.
    BoxWithConstraints(modifier = modifier.aspectRatio(1f)) {
        val density = LocalDensity.current
        val sizePx = with(density) { maxWidth.toPx() }
        val cell = sizePx / 3f
        // Node centres sit in the middle of each cell and are rebuilt only when the size changes.
        // At 300px, index 4 is at (150, 150).
        val nodes = remember(sizePx) {
            (0..8).map { index ->
                Offset(
                    (index % 3) * cell + cell / 2f,
                    (index / 3) * cell + cell / 2f
                )
            }
        }
        // At 0.42 of a cell, hit circles never overlap (0.84 cell across, 1 cell apart), so at
        // most one node matches. A 300px grid gives cell 100 and radius 42.
        val hitRadius = cell * 0.42f
        val accent = if (isError) errorColor else activeColor

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(enabled, sizePx) {
                    // Keying on enabled and the size restarts the gesture handler when either
                    // changes, so it hits the current nodes; returning here leaves no detector,
                    // so touches are ignored.
                    if (!enabled) return@pointerInput
                    // A pattern with fewer than MIN_PATTERN_NODES nodes is dropped without calling
                    // onComplete. Both end and cancel always clear the selection.
                    detectDragGestures(
                        onDragStart = { start ->
                            pointer = start
                            val hit = nodeAt(nodes, hitRadius, start)
                            if (hit >= 0) selected = listOf(hit)
                        },
                        onDrag = { change, _ ->
                            pointer = change.position
                            val hit = nodeAt(nodes, hitRadius, change.position)
                            if (hit >= 0 && hit !in selected) selected = selected + hit
                        },
                        onDragEnd = {
                            pointer = null
                            if (selected.size >= MIN_PATTERN_NODES) currentOnComplete(selected)
                            selected = emptyList()
                        },
                        onDragCancel = {
                            pointer = null
                            selected = emptyList()
                        }
                    )
                }
        ) {
            // Joins each pair of consecutive picks. With zero or one node the range is empty.
            for (i in 0 until selected.size - 1) {
                drawLine(
                    color = accent,
                    start = nodes[selected[i]],
                    end = nodes[selected[i + 1]],
                    strokeWidth = 10f,
                    cap = StrokeCap.Round
                )
            }
            // A local copy lets the null check smart-cast the delegated state.
            val tip = pointer
            if (selected.isNotEmpty() && tip != null) {
                drawLine(
                    color = accent,
                    start = nodes[selected.last()],
                    end = tip,
                    strokeWidth = 10f,
                    cap = StrokeCap.Round
                )
            }
            // Dots are drawn after the lines so they sit on top.
            nodes.forEachIndexed { index, node ->
                val isSelected = index in selected
                drawCircle(
                    color = dotColor.copy(alpha = 0.35f),
                    radius = hitRadius,
                    center = node,
                    style = Stroke(width = 3f)
                )
                drawCircle(
                    color = if (isSelected) accent else dotColor,
                    radius = if (isSelected) cell * 0.16f else cell * 0.10f,
                    center = node
                )
            }
        }
    }
}

/** Maps a pointer position to the hit node, or -1 when no node is within [hitRadius]. */
private fun nodeAt(nodes: List<Offset>, hitRadius: Float, point: Offset): Int =
    nodes.indexOfFirst { (it - point).getDistance() <= hitRadius }

/** Secret string form of a node sequence: indices joined by dashes. */
fun patternToSecret(nodes: List<Int>): String = nodes.joinToString(separator = "-")

/** Minimum nodes a completed pattern must contain. */
const val MIN_PATTERN_NODES = 4
