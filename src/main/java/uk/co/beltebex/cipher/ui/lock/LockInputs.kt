/*
 * Provides the secret-entry controls for the lock: a keypad for PINs and a masked field for
 * passwords. Each keeps its entry in local remembered state, hands it out through onSecret and
 * then clears it. methodLabel supplies the word used in prompts for each lock method. The keypad's
 * length limits come from the two constants at the end of the file.
 */
package uk.co.beltebex.cipher.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import uk.co.beltebex.cipher.security.LockMethod

/** The method as it reads inside a sentence: "Enter your PIN". */
fun methodLabel(method: LockMethod): String = when (method) {
    LockMethod.PATTERN -> "pattern"
    LockMethod.PIN -> "PIN"
    LockMethod.PASSWORD -> "password"
    // NONE has no secret to enter, so a generic word keeps prompts readable.
    LockMethod.NONE -> "lock"
}

/** A PIN keypad; OK hands the digits to [onSecret] and clears them. */
@Composable
fun PinPad(enabled: Boolean, onSecret: (String) -> Unit, modifier: Modifier = Modifier) {
    // Digits live only in remembered state, so they are gone once the keypad leaves composition.
    var pin by remember { mutableStateOf("") }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One bullet per digit shows how many have been entered but not which.
        Text(if (pin.isEmpty()) "PIN" else "\u2022".repeat(pin.length))
        // Four rows of three keys; the bottom row puts backspace and OK either side of 0.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("\u232B", "0", "OK")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Backspace on an empty entry leaves it empty, digits past MAX_PIN are ignored,
                // and OK sends then clears. OK stays disabled below MIN_PIN, so with 3 digits it
                // cannot be pressed.
                row.forEach { key ->
                    FilledTonalButton(
                        onClick = {
                            when (key) {
                                "\u232B" -> pin = pin.dropLast(1)
                                "OK" -> { onSecret(pin); pin = "" }
                                else -> if (pin.length < MAX_PIN) pin += key
                            }
                        },
                        enabled = enabled && (key != "OK" || pin.length >= MIN_PIN),
                        modifier = Modifier.size(72.dp),
                    ) { Text(key) }
                }
            }
        }
    }
}

/** A password field; Unlock (or the keyboard's done key) hands the text to [onSecret]. */
@Composable
fun PasswordEntry(modifier: Modifier = Modifier, enabled: Boolean, onSecret: (String) -> Unit, action: String = "Unlock") {
    var text by remember { mutableStateOf("") }
    // The empty check matters for the keyboard's done action, which the button's enabled flag does
    // not gate.
    val submit = { if (text.isNotEmpty()) { onSecret(text); text = "" } }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Password") },
            enabled = enabled,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
        )
        // action lets callers relabel the button; LockSetupDialog passes Next for its entry steps.
        Button(onClick = submit, enabled = enabled && text.isNotEmpty()) { Text(action) }
    }
}

/**
 * Both bounds are inclusive: OK enables at 4 digits, and entry stops growing at 12.
 */
private const val MIN_PIN = 4
private const val MAX_PIN = 12
