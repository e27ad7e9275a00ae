/*
 * Runs a two-step entry for a new lock secret inside a dialog. The first entry is held in state,
 * the second is compared with it, and only a match reaches onConfirm. A mismatch resets to the
 * first step and shows an error. The input shown follows the method, and NONE shows none.
 */
package uk.co.beltebex.cipher.ui.lock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import uk.co.beltebex.cipher.security.LockMethod

/**
 * Sets a pattern, PIN or password: entered twice, and handed to [onConfirm] only when both
 * entries match.
 */
@Composable
fun LockSetupDialog(method: LockMethod, onDismiss: () -> Unit, onConfirm: (secret: String) -> Unit) {
    // Null means the first entry is still awaited; keyed on method, so switching method throws
    // away a half-finished entry.
    var first by remember(method) { mutableStateOf<String?>(null) }
    var error by remember(method) { mutableStateOf<String?>(null) }
    val onSecret: (String) -> Unit = { secret ->
        val earlier = first
        when {
            // Storing the first entry also clears any mismatch message from an earlier try.
            earlier == null -> { first = secret; error = null }
            // On a match, first stays set and the dialog stays open; closing it is left to the
            // caller of onConfirm.
            earlier == secret -> onConfirm(secret)
            else -> { first = null; error = "They didn't match. Start again." }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Set ${methodLabel(method)}") },
        text = {
            Column {
                Text(if (first == null) "Enter a new ${methodLabel(method)}" else "Enter it again to confirm")
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Keyed on the step so each entry starts blank.
                key(first) {
                    when (method) {
                        // The pattern is turned into a string so all three methods are compared
                        // the same way.
                        LockMethod.PATTERN -> PatternLock(
                            modifier = Modifier.fillMaxWidth(),
                            dotColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            activeColor = MaterialTheme.colorScheme.primary,
                            errorColor = MaterialTheme.colorScheme.error,
                            onComplete = { onSecret(patternToSecret(it)) },
                        )
                        LockMethod.PIN -> PinPad(enabled = true, onSecret = onSecret)
                        LockMethod.PASSWORD -> PasswordEntry(enabled = true, onSecret = onSecret, action = "Next")
                        // NONE shows no input, so onConfirm cannot be reached for it.
                        LockMethod.NONE -> Unit
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
