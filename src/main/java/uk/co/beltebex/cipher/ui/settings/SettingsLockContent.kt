/*
 * Draws the app-lock part of the settings screen: the lock-method chips, the biometric switch, the
 * auto-lock delay chips, a change button, and the duress-unlock controls. SettingsLockContent
 * reads the current values from State holders. It asks for dialogs by writing to MutableState
 * holders, and it sends direct changes straight to SettingsViewModel. AppLockSettings wraps plain
 * values with rememberUpdatedState and wraps its callbacks in Request objects. As a result, each
 * write from SettingsLockContent turns into a callback call, and the written value is not stored.
 * While appLock reports a duress session, every control is either disabled or hidden.
 */
package uk.co.beltebex.cipher.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.beltebex.cipher.security.AutoLockDelay
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.ui.lock.label
import uk.co.beltebex.cipher.ui.lock.rememberBiometricCapability

/**
 * Reads lockMethod, appLock, biometric and autoLock while composing, so new values recompose this
 * section. It writes confirmDisable, setupMethod and showDuressConfig only from click handlers. It
 * never reads them back to choose what to draw.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsLockContent(
    lockMethod: State<LockMethod>,
    viewModel: SettingsViewModel,
    appLock: State<AppLockUiState>,
    confirmDisable: MutableState<Boolean>,
    setupMethod: MutableState<LockMethod?>,
    biometric: State<Boolean>,
    autoLock: State<AutoLockDelay>,
    showDuressConfig: MutableState<Boolean>,
) {
    Text(
        "Require a pattern, PIN or password to open Cipher. Individual chats can also have their own separate lock.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Lock settings can't be changed while the app was opened with the duress unlock.
    val duressSession = appLock.value.duressSession
    Spacer(Modifier.height(12.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Choosing None never turns the lock off here. It only raises confirmDisable, and only when
      // a lock method is set, so tapping None while None is already selected does nothing.
      FilterChip(
          selected = lockMethod.value == LockMethod.NONE,
          onClick = { if (lockMethod.value != LockMethod.NONE) confirmDisable.value = true },
          label = { Text("None") },
          enabled = !duressSession,
      )
      // The Pattern, PIN and Password chips write setupMethod even when their own method is
      // already selected. Through AppLockSettings this becomes an onSetup call with that method.
      FilterChip(
          selected = lockMethod.value == LockMethod.PATTERN,
          onClick = { setupMethod.value = LockMethod.PATTERN },
          label = { Text("Pattern") },
          enabled = !duressSession,
      )
      FilterChip(
          selected = lockMethod.value == LockMethod.PIN,
          onClick = { setupMethod.value = LockMethod.PIN },
          label = { Text("PIN") },
          enabled = !duressSession,
      )
      FilterChip(
          selected = lockMethod.value == LockMethod.PASSWORD,
          onClick = { setupMethod.value = LockMethod.PASSWORD },
          label = { Text("Password") },
          enabled = !duressSession,
      )
    }
    if (lockMethod.value != LockMethod.NONE) {
      Spacer(Modifier.height(8.dp))
      Text(
          "A pattern is quicker but easier to guess than a password.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    val capability = rememberBiometricCapability()
    // The whole biometric row is skipped on devices without the hardware. capability comes from
    // rememberBiometricCapability, so it is not part of the state passed in.
    if (capability.hasHardware) {
      // Biometrics need an app lock to fall back on and an enrolled fingerprint or face.
      val canEnable = lockMethod.value != LockMethod.NONE && capability.ready
      Spacer(Modifier.height(12.dp))
      Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.Top,
      ) {
        Text("Unlock with biometrics", style = MaterialTheme.typography.bodyLarge)
        // A stored true still shows as off while nothing is enrolled. For example, with biometric
        // = true and ready = false, checked is false and the switch is disabled.
        Switch(
            checked = biometric.value && capability.ready,
            onCheckedChange = viewModel::setBiometric,
            enabled = canEnable && !duressSession,
        )
      }
      // The missing-lock hint wins over the enrolment hint. With NONE and ready = false, only the
      // "Set a pattern or PIN first" text appears. With PIN and ready = true, hint is null and no
      // text is drawn.
      val hint = if (lockMethod.value == LockMethod.NONE) "Set a pattern or PIN first \u2014 it stays as a fallback if your fingerprint or face isn't recognised." else if (!capability.ready) "Add a fingerprint or face in your device's settings to turn this on." else null
      if (hint != null) {
        Text(
            hint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
    if (lockMethod.value != LockMethod.NONE) {
      Spacer(Modifier.height(16.dp))
      Text("Auto-lock", style = MaterialTheme.typography.bodyLarge)
      Text(
          "How long Cipher can stay open in the background before it locks again.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Spacer(Modifier.height(8.dp))
      FlowRow(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Draws one chip per AutoLockDelay entry in declaration order, with the chip matching
        // autoLock shown as selected. FlowRow wraps the chips onto more lines when they don't fit.
        AutoLockDelay.entries.forEach { delay ->
          FilterChip(
              selected = autoLock.value == delay,
              onClick = { viewModel.setAutoLockDelay(delay) },
              label = { Text(delay.label) },
              enabled = !duressSession,
          )
        }
      }
    }
    if (lockMethod.value != LockMethod.NONE && !duressSession) {
      Spacer(Modifier.height(4.dp))
      // Sends the current method back through setupMethod, so changing a secret reuses the same
      // setup request as picking a method. The else branch gives a label for any method without
      // its own wording.
      TextButton(onClick = { setupMethod.value = lockMethod.value }) {
        Text(
            when (lockMethod.value) {
              LockMethod.PATTERN -> "Change pattern"
              LockMethod.PIN -> "Change PIN"
              LockMethod.PASSWORD -> "Change password"
              else -> "Change"
            }
        )
      }
    }
    // The duress section is hidden entirely during a duress session, not just disabled, and it is
    // also hidden when no lock is set.
    if (lockMethod.value != LockMethod.NONE && !duressSession) {
      Spacer(Modifier.height(16.dp))
      Text("Duress unlock", style = MaterialTheme.typography.bodyLarge)
      Text(
          "Enter this instead of your real unlock and it silently clears all message history, then opens the app looking normal.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Spacer(Modifier.height(8.dp))
      // When duress is set, the wipe depth and a remove action are shown. Otherwise the button
      // only raises showDuressConfig, which AppLockSettings turns into onDuress.
      if (appLock.value.hasDuress) {
        Text(
            "Duress set \u00b7 wipe: ${appLock.value.duressDepth.label()}",
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = viewModel::removeAppDuress) {
          Text("Remove duress unlock")
        }
      } else {
        OutlinedButton(onClick = { showDuressConfig.value = true }) {
          Text("Set up duress unlock")
        }
      }
      // Offered whenever appLock.canRestore is true. The call goes straight to the view model and
      // needs no dialog request.
      if (appLock.value.canRestore) {
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = viewModel::restoreHiddenHistory) {
          Text("Restore message history")
        }
      }
      // Any message from the app-lock state is shown in the error colour below the duress
      // controls.
      val lockMsg = appLock.value.message
      if (lockMsg != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            lockMsg,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
      }
    }
}

/**
 * The app-lock section as SettingsScreen calls it: plain values in, dialog requests out through
 * the callbacks, drawn by [SettingsLockContent].
 */
@Composable
internal fun AppLockSettings(
    model: SettingsViewModel,
    lockMethod: LockMethod,
    appLock: AppLockUiState,
    biometric: Boolean,
    autoLock: AutoLockDelay,
    onSetup: (LockMethod) -> Unit,
    onDisable: () -> Unit,
    onDuress: () -> Unit,
) = SettingsLockContent(
    lockMethod = rememberUpdatedState(lockMethod),
    viewModel = model,
    appLock = rememberUpdatedState(appLock),
    confirmDisable = Request(false) { if (it) onDisable() },
    setupMethod = Request<LockMethod?>(null) { it?.let(onSetup) },
    biometric = rememberUpdatedState(biometric),
    autoLock = rememberUpdatedState(autoLock),
    showDuressConfig = Request(false) { if (it) onDuress() },
)

/** SettingsLockContent only writes these states; each write is passed on to [onSet] rather than kept. */
private class Request<T>(private val idle: T, private val onSet: (T) -> Unit) : MutableState<T> {
    // Reading value always gives idle, so a true or non-null value is never seen on a later read.
    // Writing value calls onSet with the written value, and every write is passed on.
    override var value: T
        get() = idle
        set(v) = onSet(v)
    // Destructuring a Request gives idle and onSet, matching how value reads and writes behave.
    override fun component1(): T = idle
    override fun component2(): (T) -> Unit = onSet
}
