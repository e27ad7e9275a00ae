/*
 * Backs a settings screen: it exposes the theme, app-lock, internal-lock, duress, two-factor and
 * app-update state as StateFlows and forwards the user's actions to the injected stores and
 * managers. Lock settings are written to LockStore, and credential results go through report into
 * a message flow that is merged into appLock. The 2FA and update states are each held in one
 * MutableStateFlow that is replaced by copy. The init block loads the account's 2FA status, runs a
 * silent update check and starts collecting download progress.
 */
package uk.co.beltebex.cipher.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.SessionManager
import uk.co.beltebex.cipher.security.AutoLockDelay
import uk.co.beltebex.cipher.security.CredentialRole
import uk.co.beltebex.cipher.security.LockManager
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.security.LockStore
import uk.co.beltebex.cipher.security.SetCredentialResult
import uk.co.beltebex.cipher.security.WipeController
import uk.co.beltebex.cipher.security.WipeDepth
import uk.co.beltebex.cipher.settings.SettingsStore
import uk.co.beltebex.cipher.settings.ThemeMode
import uk.co.beltebex.cipher.update.UpdateDownloadState
import uk.co.beltebex.cipher.update.UpdateManager

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settingsStore: SettingsStore,
    private val lockStore: LockStore,
    private val lockManager: LockManager,
    private val wipeController: WipeController,
    private val sessionManager: SessionManager,
    private val updateManager: UpdateManager,
) : ViewModel() {

    /**
     * These four flows are the store's own StateFlows handed through as they are, so any write
     * made through the setters below shows up here without extra work in this class.
     */
    val themeMode: StateFlow<ThemeMode> = settingsStore.themeMode
    val lockMethod: StateFlow<LockMethod> = lockStore.lockMethod
    val biometricEnabled: StateFlow<Boolean> = lockStore.biometricEnabled
    val autoLockDelay: StateFlow<AutoLockDelay> = lockStore.autoLockDelay
    // Internal Mode's own lock.
    val internalLockMethod: StateFlow<LockMethod> = lockStore.internalLockMethod

    /**
     * Holds the text for the latest credential result. It is combined into appLock below.
     * credentialsVersion's value is ignored and only triggers a recompute, because hasCredential
     * and duressDepth are read fresh inside the lambda. WhileSubscribed(5_000) keeps the combine
     * running for five seconds after the last collector leaves. Until the first emission,
     * collectors see a default AppLockUiState().
     */
    private val _lockMessage = MutableStateFlow<String?>(null)
    /** Main App Lock + duress UI state, recomputed on every change. */
    val appLock: StateFlow<AppLockUiState> = combine(
        lockStore.credentialsVersion,
        wipeController.observeHiddenCount(LockScope.App),
        lockManager.duressSession,
        _lockMessage,
    ) { _, hidden, duress, msg ->
        AppLockUiState(
            hasDuress = lockStore.hasCredential(LockScope.App, CredentialRole.DURESS),
            duressDepth = lockStore.duressDepth(LockScope.App),
            hiddenCount = hidden,
            duressSession = duress,
            message = msg,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppLockUiState())

    /**
     * Holds all 2FA screen state. Every change copies it, except a successful enable or disable,
     * which builds a fresh state.
     */
    private val _twofa = MutableStateFlow(TwoFaUiState())
    val twofa: StateFlow<TwoFaUiState> = _twofa

    /**
     * Seeded with the installed version name, so the screen can show it before any check finishes.
     */
    private val _update = MutableStateFlow(UpdateUiState(updateManager.currentVersionName))
    val update: StateFlow<UpdateUiState> = _update

    /**
     * The silent check means a failed check at start-up sets no visible error.
     */
    init {
        refresh()
        checkForUpdate(silent = true)
        observeDownload()
    }

    private fun observeDownload() {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, folding each download state into the current
            // update state. Ready pins progress at 1f and stores the file, while Idle only clears
            // downloading and leaves readyFile and error as they were.
            updateManager.observeDownload().collect { dl ->
                _update.value = when (dl) {
                    is UpdateDownloadState.Downloading ->
                        _update.value.copy(downloading = true, progress = dl.progress, error = null)
                    is UpdateDownloadState.Ready ->
                        _update.value.copy(downloading = false, progress = 1f, readyFile = dl.file)
                    UpdateDownloadState.Failed ->
                        _update.value.copy(downloading = false, error = "Download failed — try again")
                    UpdateDownloadState.Idle ->
                        _update.value.copy(downloading = false)
                }
            }
        }
    }

    /** Check for a newer version. [silent] suppresses the error message when the check fails. */
    fun checkForUpdate(silent: Boolean = false) {
        // Stops a second check from overlapping a running check or an active download.
        if (_update.value.checking || _update.value.downloading) return
        // Clears upToDate so an old "up to date" result is not shown while the new check runs.
        _update.value = _update.value.copy(checking = true, upToDate = false, error = null)
        viewModelScope.launch {
            // A null result from check() means no newer version, so upToDate becomes true and
            // available is cleared.
            runCatching { updateManager.check() }
                .onSuccess { latest ->
                    _update.value = _update.value.copy(
                        checking = false,
                        available = latest,
                        upToDate = latest == null,
                    )
                }
                .onFailure {
                    // On failure, available keeps whatever an earlier successful check found.
                    _update.value = _update.value.copy(
                        checking = false,
                        error = if (silent) null else "Couldn't check for updates",
                    )
                }
        }
    }

    fun downloadAndInstall() {
        // Does nothing until a check has found an available version.
        val avail = _update.value.available ?: return
        if (_update.value.downloading) return
        // Sets downloading before enqueuing, so a second tap returns at the guard above. Progress
        // then comes from observeDownload.
        _update.value = _update.value.copy(downloading = true, progress = 0f, readyFile = null, error = null)
        updateManager.enqueueDownload(avail)
    }

    fun installReady() {
        val f = _update.value.readyFile ?: return
        // Starts the install, then clears the manager's download record and the stored file so
        // installReady cannot run twice on the same file.
        updateManager.install(f)
        updateManager.clearDownload()
        _update.value = _update.value.copy(readyFile = null)
    }

    fun setTheme(mode: ThemeMode) = settingsStore.setThemeMode(mode)

    // ── App Lock ──
    fun setLockCredential(method: LockMethod, secret: String) =
        report(lockStore.setCredential(LockScope.App, CredentialRole.PRIMARY, method, secret))
    fun disableAppLock() = lockStore.clearCredential(LockScope.App, CredentialRole.PRIMARY)
    fun setBiometric(enabled: Boolean) = lockStore.setBiometricEnabled(enabled)
    fun setAutoLockDelay(delay: AutoLockDelay) = lockStore.setAutoLockDelay(delay)

    // ── Internal Mode (its own lock) ──
    fun setInternalCredential(method: LockMethod, secret: String) =
        report(lockStore.setCredential(LockScope.Internal, CredentialRole.PRIMARY, method, secret))
    fun disableInternalLock() =
        lockStore.clearCredential(LockScope.Internal, CredentialRole.PRIMARY)

    // ── Duress unlock ──
    fun setAppDuress(method: LockMethod, secret: String, depth: WipeDepth) =
        report(
            lockStore.setCredential(
                LockScope.App, CredentialRole.DURESS, method, secret, depth,
            )
        )

    fun removeAppDuress() {
        lockStore.clearCredential(LockScope.App, CredentialRole.DURESS)
        // Clears any message left from an earlier credential attempt.
        _lockMessage.value = null
    }

    /** Manual un-hide of hidden history. Duress sessions can't. */
    fun restoreHiddenHistory() {
        // Reads the current duress flag at call time. During a duress session the call does
        // nothing.
        if (lockManager.duressSession.value) return
        viewModelScope.launch { wipeController.restore(LockScope.App) }
    }

    fun clearLockMessage() { _lockMessage.value = null }

    /**
     * Turns each SetCredentialResult into screen text. OK clears any earlier message.
     */
    private fun report(result: SetCredentialResult) {
        _lockMessage.value = when (result) {
            SetCredentialResult.OK -> null
            SetCredentialResult.MUST_DIFFER ->
                "That matches your other unlock — pick something different."
            SetCredentialResult.NEEDS_PRIMARY ->
                "Set an app lock before adding a duress unlock."
            SetCredentialResult.INVALID -> "Couldn't set that — try again."
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // A failed lookup is ignored, so enabled keeps its previous value.
            sessionManager.me().onSuccess { me ->
                _twofa.value = _twofa.value.copy(enabled = me.account.totp_enabled)
            }
        }
    }

    fun onCode(value: String) { _twofa.value = _twofa.value.copy(codeInput = value) }

    /** Begin setup → fetches the secret/URI to show so a code can be verified. */
    fun startSetup() {
        // Sets busy before the request so the UI can block repeat taps while it runs.
        _twofa.value = _twofa.value.copy(busy = true, error = null)
        viewModelScope.launch {
            sessionManager.setup2fa()
                .onSuccess { s ->
                    _twofa.value = _twofa.value.copy(
                        busy = false, setupSecret = s.secret, setupUri = s.otpauth_uri,
                    )
                }
                .onFailure { _twofa.value = _twofa.value.copy(busy = false, error = it.message) }
        }
    }

    /** Verify the first code → enables 2FA and reveals the one-time backup codes. */
    fun confirmEnable() {
        val code = _twofa.value.codeInput.trim()
        // An empty or blank code returns with no error, unlike disable.
        if (code.isEmpty()) return
        _twofa.value = _twofa.value.copy(busy = true, error = null)
        viewModelScope.launch {
            // On success the whole state is replaced. This drops codeInput, setupSecret and setupUri,
            // and keeps only the backup codes to show.
            sessionManager.enable2fa(code)
                .onSuccess { e ->
                    _twofa.value = TwoFaUiState(enabled = true, backupCodes = e.backup_codes)
                }
                .onFailure {
                    // Keeps codeInput and the setup secret so the user can correct the code and
                    // retry.
                    _twofa.value = _twofa.value.copy(busy = false, error = "Invalid code — try again")
                }
        }
    }

    fun disable() {
        val code = _twofa.value.codeInput.trim()
        if (code.isEmpty()) {
            // Unlike confirmEnable, a missing code here sets an error message.
            _twofa.value = _twofa.value.copy(error = "Enter a current code to disable")
            return
        }
        _twofa.value = _twofa.value.copy(busy = true, error = null)
        viewModelScope.launch {
            // On success the state is rebuilt with enabled = false, which drops the typed code and
            // any backup codes still shown.
            sessionManager.disable2fa(code)
                .onSuccess { _twofa.value = TwoFaUiState(enabled = false) }
                .onFailure { _twofa.value = _twofa.value.copy(busy = false, error = "Invalid code") }
        }
    }

    fun dismissBackupCodes() {
        // Only the codes are hidden, and enabled stays true.
        _twofa.value = _twofa.value.copy(backupCodes = emptyList())
    }

    /**
     * Runs without waiting, and the result of logout is not read here.
     */
    fun logout() { viewModelScope.launch { sessionManager.logout() } }
}
