/*
 * Provides the dialog where the user picks which lock method a duress unlock uses and how much
 * message history entering it wipes, plus text helpers that describe each wipe depth. Both choices
 * live in remembered local state and reach onNext only when Next is pressed. Cancel and outside
 * dismissal call onDismiss and pass nothing back. label supplies the chip text, and blurb supplies
 * the explanation under it, worded for one chat or for all history depending on allScope.
 */
package uk.co.beltebex.cipher.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.WipeDepth

/**
 * Sets the order of the Type chips, and only the methods listed here can be picked in the dialog.
 */
val LOCK_METHODS = listOf(LockMethod.PATTERN, LockMethod.PIN, LockMethod.PASSWORD)

/**
 * An exhaustive when with no else branch, so a new WipeDepth constant will not compile until it is
 * given a label here.
 */
fun WipeDepth.label(): String = when (this) {
    WipeDepth.LOCAL -> "This device only"
    WipeDepth.LOCAL_AND_SERVER -> "This device + server"
    WipeDepth.SOFT_RECOVERABLE -> "Hide (recoverable)"
}

/**
 * allScope only swaps the subject phrase. For example, LOCAL with allScope true reads "Permanently
 * deletes all your message history from this phone."
 */
fun WipeDepth.blurb(allScope: Boolean = false): String {
    val subject = if (allScope) "all your message history" else "this chat's history"
    return when (this) {
        WipeDepth.LOCAL -> "Permanently deletes $subject from this phone."
        WipeDepth.LOCAL_AND_SERVER -> "Deletes $subject here and asks the server to drop your undelivered messages so it can't re-sync."
        WipeDepth.SOFT_RECOVERABLE -> "Hides $subject; you can restore it later with your real unlock."
    }
}

/** Pick the duress unlock *type* and the wipe depth, then hand both to
 *  `onNext`. It may differ from your real unlock type. `allScope` relabels the
 *  wipe effect for the whole-lock config (every chat) instead of one chat. */
@Composable
fun DuressConfigDialog(
    onDismiss: () -> Unit,
    onNext: (LockMethod, WipeDepth) -> Unit,
    allScope: Boolean = false,
) {
    // remember keeps these picks across recompositions, but they reset to PIN and LOCAL whenever
    // the dialog leaves and re-enters composition.
    var method by remember { mutableStateOf(LockMethod.PIN) }
    var depth by remember { mutableStateOf(WipeDepth.LOCAL) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Hidden profile") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Type", style = MaterialTheme.typography.bodyMedium)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip label comes from the enum name with only its first letter
                    // uppercased, so PASSWORD shows as "Password".
                    LOCK_METHODS.forEach { m ->
                        FilterChip(
                            selected = method == m,
                            onClick = { method = m },
                            label = { Text(m.name.lowercase().replaceFirstChar { it.uppercase() }) },
                        )
                    }
                }
                Text(
                    "Can be a different type from your real unlock. To enter it, " +
                        "press and hold the lock icon on the lock screen, then " +
                        "pick the type — the lock screen shows nothing about " +
                        "this until you do.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                Text("When entered, wipe", style = MaterialTheme.typography.bodyMedium)
                // Iterates every WipeDepth in declaration order, so each depth gets a chip, unlike
                // the Type row, which is limited by LOCK_METHODS.
                WipeDepth.entries.forEach { d ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        FilterChip(
                            selected = depth == d,
                            onClick = { depth = d },
                            label = { Text(d.label()) },
                        )
                        // The explanation is shown under every depth, not only the selected one,
                        // so the user can compare the effects before choosing.
                        Text(
                            d.blurb(allScope),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onNext(method, depth) }) { Text("Next") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
