/*
 * Holds the profile screen's state in one StateFlow and changes it only by copying the current
 * value. Loading starts on construction. Each server call goes through SessionManager, and its
 * Result comes back either through apply, which rebuilds the fields from an account, or through a
 * failure branch that sets a message. Name edits stay local until save.
 */
package uk.co.beltebex.cipher.ui.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.SessionManager
import uk.co.beltebex.cipher.data.dto.AccountDto

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * Mutable only inside this class; the screen sees it through the read-only state below.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state

    /**
     * Fetches the account as soon as the view model is created, so the screen never waits for a
     * separate trigger.
     */
    init { load() }

    fun load() {
        viewModelScope.launch {
            sessionManager.me()
                .onSuccess { apply(it.account) }
                .onFailure {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = "Couldn't load your profile",
                    )
                }
        }
    }

    /**
     * Shared by every success path. It clears saving, loading, error and avatarNote together. If
     * the account has no discovery code, the one already in state is kept.
     */
    private fun apply(a: AccountDto) {
        _state.value = _state.value.copy(
            loading = false,
            displayName = a.display_name.orEmpty(),
            email = a.email.orEmpty(),
            emailVerified = a.email_verified,
            discoveryCode = a.discovery_code ?: _state.value.discoveryCode,
            avatarUrl = a.avatar_url,
            avatarNote = null,
            saving = false,
            error = null,
        )
    }

    fun onDisplayName(v: String) {
        _state.value = _state.value.copy(displayName = v)
    }

    /** Regenerate the discovery code; the new one replaces the old in the
     *  state as soon as it arrives. */
    fun rotateDiscoveryCode() {
        // Rotate and save share the saving flag, so while either is in flight a second tap on
        // rotate or save does nothing.
        if (_state.value.saving) return
        _state.value = _state.value.copy(saving = true, error = null)
        viewModelScope.launch {
            sessionManager.rotateDiscoveryCode()
                .onSuccess { code ->
                    _state.value = _state.value.copy(saving = false, discoveryCode = code)
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        saving = false,
                        error = "Couldn't get a new code — try again",
                    )
                }
        }
    }

    fun save() {
        if (_state.value.saving) return
        _state.value = _state.value.copy(saving = true, error = null)
        viewModelScope.launch {
            // The name is trimmed only for the request. The state shows the server's name once
            // apply runs. savedAt then goes up by one, for example 0 to 1, so each successful save
            // gives a new state value.
            sessionManager.updateProfile(_state.value.displayName.trim())
                .onSuccess { apply(it); _state.value = _state.value.copy(savedAt = _state.value.savedAt + 1) }
                .onFailure {
                    _state.value = _state.value.copy(
                        saving = false,
                        error = "Couldn't save — try again",
                    )
                }
        }
    }

    // ----- Avatar -----

    /** The picker hands us a URI; stash it for the crop step.
     *  Cleared once the user commits or cancels. */
    fun onAvatarPicked(uri: Uri) {
        _state.value = _state.value.copy(pendingAvatarUri = uri, error = null)
    }

    fun onCropCancelled() {
        _state.value = _state.value.copy(pendingAvatarUri = null)
    }

    fun onAvatarCropped(bytes: ByteArray) {
        // The pending URI is cleared before the upload starts, so the crop step ends whatever the
        // result.
        _state.value = _state.value.copy(pendingAvatarUri = null, saving = true, error = null)
        viewModelScope.launch {
            // The cropped bytes are always sent labelled as JPEG.
            sessionManager.uploadAvatar(bytes, "image/jpeg")
                .onSuccess { apply(it) }
                .onFailure {
                    _state.value = _state.value.copy(
                        saving = false,
                        error = "Couldn't upload picture — try again",
                    )
                }
        }
    }

    fun removeAvatar() {
        // On success, apply takes the returned account.
        _state.value = _state.value.copy(saving = true, error = null)
        viewModelScope.launch {
            sessionManager.deleteAvatar()
                .onSuccess { apply(it) }
                .onFailure {
                    _state.value = _state.value.copy(
                        saving = false,
                        error = "Couldn't remove picture",
                    )
                }
        }
    }
}
