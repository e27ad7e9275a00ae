package uk.co.beltebex.cipher.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.settings.ThemeMode
import uk.co.beltebex.cipher.ui.lock.LOCK_METHODS
import uk.co.beltebex.cipher.ui.lock.methodLabel

/** Theme chips; the choice is stored at once and MainActivity re-themes from the store. */
@Composable
internal fun AppearanceSettings(viewModel: SettingsViewModel, theme: ThemeMode) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(ThemeMode.SYSTEM to "System", ThemeMode.DARK to "Dark", ThemeMode.LIGHT to "Light").forEach { (mode, name) ->
            FilterChip(selected = theme == mode, onClick = { viewModel.setTheme(mode) }, label = { Text(name) })
        }
    }
}

/**
 * The Internal lock that locked chats without their own credential unlock with. Like the app-lock
 * chips, None asks the caller to confirm and a method chip opens setup, even when already chosen.
 */
@Composable
internal fun MessageLockSettings(
    lockMethod: LockMethod,
    appLock: AppLockUiState,
    onSetup: (LockMethod) -> Unit,
    onDisable: () -> Unit,
) {
    Text(
        "A second lock for chats you lock, separate from your app lock. Chats without a lock of their own unlock with this.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(12.dp))
    // Like the app lock, it can't be changed in a session opened with the duress unlock.
    val enabled = !appLock.duressSession
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = lockMethod == LockMethod.NONE,
            onClick = { if (lockMethod != LockMethod.NONE) onDisable() },
            label = { Text("None") },
            enabled = enabled,
        )
        LOCK_METHODS.forEach { m ->
            FilterChip(
                selected = lockMethod == m,
                onClick = { onSetup(m) },
                label = { Text(methodLabel(m).replaceFirstChar { it.uppercase() }) },
                enabled = enabled,
            )
        }
    }
    if (lockMethod != LockMethod.NONE) {
        Spacer(Modifier.height(8.dp))
        Text("Locked chats ask for your ${methodLabel(lockMethod)}.", style = MaterialTheme.typography.bodySmall)
    }
}
