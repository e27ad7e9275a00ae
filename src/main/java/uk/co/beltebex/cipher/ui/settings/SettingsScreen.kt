/*
 * Builds the settings screen, which has two tabs: a profile tab and a scrolling list of cards for
 * appearance, app lock, message lock, two-factor authentication and updates. SettingsScreen
 * collects the view model's state flows and keeps all dialog visibility in local remembered state.
 * The dialogs are emitted above the Scaffold whenever their state is set, and the card callbacks
 * do nothing but set that state. Confirming a dialog calls the view model and then clears the
 * state, which closes the dialog. The two-factor and update sections render entirely from their UI
 * state objects and send every button press back to the view model.
 */
package uk.co.beltebex.cipher.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.WipeDepth
import uk.co.beltebex.cipher.ui.lock.DuressConfigDialog
import uk.co.beltebex.cipher.ui.lock.LockSetupDialog
import uk.co.beltebex.cipher.ui.profile.ProfileTab

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenFriends: () -> Unit = {},
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Each flow is collected in a lifecycle-aware way, so the screen recomposes when a value
    // changes and stops collecting while the lifecycle is below STARTED.
    val theme by viewModel.themeMode.collectAsStateWithLifecycle()
    val lockMethod by viewModel.lockMethod.collectAsStateWithLifecycle()
    val internalLock by viewModel.internalLockMethod.collectAsStateWithLifecycle()
    val biometric by viewModel.biometricEnabled.collectAsStateWithLifecycle()
    val autoLock by viewModel.autoLockDelay.collectAsStateWithLifecycle()
    val appLock by viewModel.appLock.collectAsStateWithLifecycle()
    val twofa by viewModel.twofa.collectAsStateWithLifecycle()
    val update by viewModel.update.collectAsStateWithLifecycle()

    // The tab index is 0 for Profile and 1 for Settings. It is held with remember, not
    // rememberSaveable, so a configuration change resets it to Profile.
    var tab by remember { mutableStateOf(0) }
    // When this is non-null, the app lock setup dialog is open for that method; null hides it.
    // setupForInternal and duressFor follow the same rule.
    var setupForApp by remember { mutableStateOf<LockMethod?>(null) }
    var confirmDisableApp by remember { mutableStateOf(false) }
    // Holds the method and wipe depth chosen in DuressConfigDialog until the matching secret has
    // been entered in the second dialog.
    var duressFor by remember { mutableStateOf<Pair<LockMethod, WipeDepth>?>(null) }
    var duressConfig by remember { mutableStateOf(false) }
    var setupForInternal by remember { mutableStateOf<LockMethod?>(null) }
    var confirmDisableInternal by remember { mutableStateOf(false) }
    // The credential is stored with the method that opened the dialog before the state is cleared.
    // Dismissing the dialog clears the state without saving anything.
    setupForApp?.let { m ->
        LockSetupDialog(m, { setupForApp = null }, { secret -> viewModel.setLockCredential(m, secret); setupForApp = null })
    }
    // Duress setup takes two steps. Choosing a method and depth closes this dialog and fills
    // duressFor in the same callback, so the secret dialog takes its place on the next
    // composition.
    if (duressConfig) {
        DuressConfigDialog(
            { duressConfig = false },
            { m, depth -> duressConfig = false; duressFor = m to depth },
            true,
        )
    }
    // The pair is destructured into its method and depth, and both are passed to setAppDuress
    // together with the entered secret.
    duressFor?.let { (m, depth) ->
        LockSetupDialog(m, { duressFor = null }, { secret ->
            viewModel.setAppDuress(m, secret, depth); duressFor = null
        })
    }
    // Only the confirm button calls disableAppLock. Tapping outside the dialog or pressing Cancel
    // just closes it and changes nothing.
    if (confirmDisableApp) {
        AlertDialog(
            onDismissRequest = { confirmDisableApp = false },
            confirmButton = { TextButton(onClick = { viewModel.disableAppLock(); confirmDisableApp = false }) { Text("Turn off") } },
            dismissButton = { TextButton(onClick = { confirmDisableApp = false }) { Text("Cancel") } },
            title = { Text("Turn off app lock?") },
            text = { Text("Cipher will open without unlocking. Biometric unlock and any duress unlock are removed too.") },
        )
    }
    // This mirrors the app lock setup, but saves the credential through setInternalCredential for
    // the message lock.
    setupForInternal?.let { m ->
        LockSetupDialog(m, { setupForInternal = null }, { secret -> viewModel.setInternalCredential(m, secret); setupForInternal = null })
    }
    // Only the confirm button calls disableInternalLock. Tapping outside the dialog or pressing
    // Cancel closes it and leaves the lock in place.
    if (confirmDisableInternal) {
        AlertDialog(
            onDismissRequest = { confirmDisableInternal = false },
            confirmButton = { TextButton(onClick = { viewModel.disableInternalLock(); confirmDisableInternal = false }) { Text("Turn off") } },
            dismissButton = { TextButton(onClick = { confirmDisableInternal = false }) { Text("Cancel") } },
            title = { Text("Turn off message lock?") },
            text = { Text("Locked chats without a lock of their own will no longer have one to unlock with.") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Profile") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Settings") })
            }
            // The profile tab replaces the settings column instead of sitting beside it. The
            // settings column scrolls because its cards together can be taller than the screen.
            if (tab == 0) {
                ProfileTab(onOpenFriends)
            } else Column(
                Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Section("Appearance") { AppearanceSettings(viewModel, theme) }

                // The callbacks given to AppLockSettings only set local state. That keeps every
                // dialog owned by and drawn from this composable.
                Section("App lock") {
                    AppLockSettings(
                        model = viewModel,
                        lockMethod = lockMethod,
                        appLock = appLock,
                        biometric = biometric,
                        autoLock = autoLock,
                        onSetup = { setupForApp = it },
                        onDisable = { confirmDisableApp = true },
                        onDuress = { duressConfig = true },
                    )
                }

                Section("Message lock") {
                    // MessageLockSettings receives the app lock state along with its own method.
                    MessageLockSettings(lockMethod = internalLock, appLock = appLock,
                        onSetup = { setupForInternal = it },
                        onDisable = { confirmDisableInternal = true },
                    )
                }

                Section("Two-factor authentication") { TwoFactorSection(twofa, viewModel) }

                Section("App updates") { UpdateSection(update, viewModel) }

                // The view model's logout runs before the caller's onLogout, so the local sign-out
                // starts before navigation moves away.
                OutlinedButton(onClick = { viewModel.logout(); onLogout() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
            }
        }
    }
}

/**
 * Backup codes take priority over everything else. While the list is non-empty the early return
 * hides all other 2FA controls and also skips the error line at the end.
 */
@Composable
private fun TwoFactorSection(state: TwoFaUiState, model: SettingsViewModel) {
    if (state.backupCodes.isNotEmpty()) {
        Text("Save these backup codes", style = MaterialTheme.typography.bodyLarge)
        Text(
            "Each can be used once if you lose your authenticator.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        for (n in state.backupCodes) Text(n, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        // The codes are joined with newlines, so each code sits on its own line in the clipboard.
        CopyButton("Copy backup codes", "Cipher backup codes", state.backupCodes.joinToString("\n"))
        Spacer(Modifier.height(8.dp))
        Button(onClick = model::dismissBackupCodes) { Text("I've saved them") }
        return
    }
    when {
        state.enabled -> {
            Text("2FA is on.", color = MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = state.codeInput, onValueChange = model::onCode,
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Authenticator code") },
            )
            Spacer(Modifier.height(8.dp))
            // While busy is true this action button is disabled, which blocks repeat submissions
            // during a request. The same rule applies to the other two action buttons.
            OutlinedButton(onClick = { model.disable() }, enabled = !state.busy) { Text("Turn off 2FA") }
        }
        // The secret is shown as text and can be copied. The code typed into the field is then
        // submitted with confirmEnable.
        state.setupSecret != null -> {
            Text("Add this secret to your authenticator app (Google Authenticator, Aegis, etc.):")
            Spacer(Modifier.height(6.dp))
            Text(state.setupSecret, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(6.dp))
            CopyButton("Copy secret", "Cipher 2FA secret", state.setupSecret)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = state.codeInput, onValueChange = model::onCode,
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Authenticator code") },
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = { model.confirmEnable() }, enabled = !state.busy) { Text("Verify and turn on") }
        }
        else -> {
            Text(
                "Add a second step at login using an authenticator app.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = { model.startSetup() }, enabled = !state.busy) { Text("Set up 2FA") }
        }
    }
    // This is reached after any of the three branches, so an error message appears under whichever
    // view is showing.
    state.error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Puts the text on the system clipboard as plain text under clipLabel, then shows a short "Copied"
 * toast. It is used for both the backup codes and the setup secret.
 */
@Composable
private fun CopyButton(label: String, clipLabel: String, text: String) {
    val ctx = LocalContext.current
    OutlinedButton(onClick = {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(clipLabel, text))
        Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
    }) {
        Icon(Icons.Filled.ContentCopy, null, Modifier.size(18.dp))
        Spacer(Modifier.size(6.dp))
        Text(label)
    }
}

@Composable
private fun UpdateSection(state: UpdateUiState, model: SettingsViewModel) {
    // Open the installer automatically the moment the download lands.
    LaunchedEffect(state.readyFile) { if (state.readyFile != null) model.installReady() }

    Text("Current version ${state.currentVersion}", style = MaterialTheme.typography.bodyMedium)

    // The let block ends in an if/else that yields Unit, which is non-null. The run branch
    // therefore runs only when no update is available.
    state.available?.let { info ->
        Spacer(Modifier.height(8.dp))
        Text(
            "Version ${info.versionName} is available.",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge,
        )
        val notes = info.notes
        if (!notes.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(notes, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
        if (state.downloading) {
            LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            // The displayed percentage truncates toward zero, so a progress of 0.457 shows as 45%.
            Text("Downloading\u2026 ${(state.progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
        } else {
            // While a download is running, the progress bar takes the place of this button, so a
            // second download cannot be started from here.
            Button(onClick = { model.downloadAndInstall() }, modifier = Modifier.fillMaxWidth()) { Text("Download and install") }
        }
    } ?: run {
        if (state.upToDate) {
            Spacer(Modifier.height(4.dp))
            Text("You're on the latest version.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }

    // The check button appears only when no update is on offer. During a check it is disabled and
    // its label changes.
    if (state.available == null) {
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = { model.checkForUpdate() }, enabled = !state.checking) {
            Text(if (state.checking) "Checking\u2026" else "Check for updates")
        }
    }

    state.error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Wraps each group of settings in a full-width card with a title and padding. The caller's content
 * goes below the title.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}
