/*
 * Renders a lock screen that shows the input widget for the current method and sends each entered
 * secret through one handler, which runs verify on Dispatchers.Default and maps the VerifyResult
 * to unlock, duress, an error line or a lockout. A lockout value drives a self-restarting effect
 * that counts down once per second and disables all input until it reaches zero. Long-pressing the
 * round mark reveals buttons that switch this screen to another method. When biometrics are
 * enabled and an authenticator is available, the fingerprint prompt opens on first show and again
 * from a button.
 */
package uk.co.beltebex.cipher.ui.lock

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.VerifyResult

/**
 * Lock screen that checks a pattern, PIN or password with [verify] off the main thread.
 * A [VerifyResult.DuressSuccess] is handed to [onDuress] instead of calling [onUnlocked].
 */
@Composable
fun LockPanel(
    title: String,
    subtitle: (LockMethod) -> String,
    method: LockMethod,
    biometricEnabled: Boolean,
    initialLockoutSeconds: Long,
    verify: (secret: String) -> VerifyResult,
    onUnlocked: () -> Unit,
    modifier: Modifier = Modifier,
    onDuress: (VerifyResult.DuressSuccess) -> Unit = {},
) {
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered without a key, so only the first initialLockoutSeconds value is used; later
    // recompositions with a different value do not reset the countdown.
    var lockoutSeconds by remember { mutableLongStateOf(initialLockoutSeconds) }
    // Keyed on method, so a new method argument replaces any method the user picked and hides the
    // chooser again.
    var currentMethod by remember(method) { mutableStateOf(method) }
    var showMethodChooser by remember(method) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val biometric = rememberBiometricAuthenticator(reason = subtitle(method))

    // Lockout countdown, one second per run of the effect.
    LaunchedEffect(lockoutSeconds) {
        // The effect is keyed on lockoutSeconds, so each decrement restarts it for the next tick:
        // 3 becomes 2, then 1, then 0, and at 0 the body does nothing and the countdown stops.
        if (lockoutSeconds > 0) {
            delay(1000)
            lockoutSeconds = (lockoutSeconds - 1).coerceAtLeast(0)
        }
    }

    // Pop the fingerprint prompt automatically on first show.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the panel enters composition rather than on every
        // recomposition.
        if (biometricEnabled) biometric?.invoke { onUnlocked() }
    }

    // Every input widget, the method buttons and the fingerprint button use this flag, so all of
    // them stay disabled while any lockout seconds remain.
    val inputEnabled = lockoutSeconds == 0L
    val onSecret: (String) -> Unit = { secret ->
        scope.launch {
            // verify runs on a background dispatcher, and the result is handled back in the
            // composition's scope, where the state below is updated.
            when (val result = withContext(Dispatchers.Default) { verify(secret) }) {
                is VerifyResult.PrimarySuccess -> {
                    error = null
                    onUnlocked()
                }
                is VerifyResult.DuressSuccess -> {
                    error = null
                    onDuress(result)
                }
                is VerifyResult.Failure ->
                    error = "Incorrect — ${result.attemptsLeft} attempts left"
                is VerifyResult.LockedOut -> {
                    error = null
                    // Setting this restarts the countdown effect, and clearing error leaves only
                    // the lockout message in the feedback text.
                    lockoutSeconds = result.secondsRemaining
                }
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Neutral mark; long-press it to switch method.
        val markInteraction = remember { MutableInteractionSource() }
        // The mark shows no ripple and ignores plain taps; a long press opens the chooser only
        // when the method argument is not NONE.
        Surface(
            modifier = Modifier.height(64.dp).width(64.dp).combinedClickable(
                interactionSource = markInteraction,
                indication = null,
                onClick = {},
                onLongClick = { if (method != LockMethod.NONE) showMethodChooser = true },
            ),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {}
        Spacer(Modifier.height(20.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            subtitle(currentMethod),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))

        // The lockout message takes priority, so a stale error is hidden while a countdown runs,
        // and nothing is shown when both are absent.
        val feedback = when {
            lockoutSeconds > 0 -> "Too many attempts. Try again in ${lockoutSeconds}s"
            error != null -> error
            else -> null
        }
        if (feedback != null) {
            Text(feedback, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
        }

        // NONE renders no input, so only a biometric unlock can end this screen.
        when (currentMethod) {
            LockMethod.PATTERN -> PatternLock(
                modifier = Modifier.fillMaxWidth(fraction = 0.8f),
                enabled = inputEnabled,
                isError = error != null,
                dotColor = MaterialTheme.colorScheme.onSurfaceVariant,
                activeColor = MaterialTheme.colorScheme.primary,
                errorColor = MaterialTheme.colorScheme.error,
                onComplete = { pattern -> onSecret(patternToSecret(pattern)) },
            )
            LockMethod.PIN -> PinPad(enabled = inputEnabled, onSecret = onSecret)
            LockMethod.PASSWORD -> PasswordEntry(
                modifier = Modifier.fillMaxWidth(fraction = 0.85f),
                enabled = inputEnabled,
                onSecret = onSecret,
            )
            LockMethod.NONE -> Unit
        }

        if (showMethodChooser) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The method already in use is left out, and picking another one clears any error
                // from the previous method.
                LOCK_METHODS.filter { it != currentMethod }.forEach { m ->
                    TextButton(onClick = { currentMethod = m; error = null }, enabled = inputEnabled) {
                        Text("Use ${methodLabel(m)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        if (biometricEnabled && biometric != null) {
            Spacer(Modifier.height(20.dp))
            // Shares onUnlocked with the automatic prompt, so a fingerprint success unlocks
            // directly and never passes through verify or the duress path.
            TextButton(onClick = { biometric { onUnlocked() } }, enabled = inputEnabled) {
                Icon(Icons.Default.Fingerprint, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Unlock with fingerprint")
            }
        }
    }
}
