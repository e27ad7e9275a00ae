package uk.co.beltebex.cipher.ui.auth

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.SessionManager

/**
 * Backing logic for the email-code verify step.
 *
 * State: the pending [email] (read from the `email` saved-state entry), the 6-digit [VerifyEmailUiState.code]
 * (digits-only, capped at 6 via [onCodeChange] so every kind of input funnels through one normaliser),
 * pending flags for verifying vs resending, a transient [VerifyEmailUiState.error], and a
 * [VerifyEmailUiState.resent] flag that is set after a successful resend.
 *
 * On a successful verify it sets [VerifyEmailUiState.verified].
 *
 * @param sessionManager Verifies/resends the code and holds the pending-verification state.
 * @param savedStateHandle Supplies the `email` argument.
 */
@HiltViewModel
class VerifyEmailViewModel @Inject constructor(
    private val sessionManager: SessionManager,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * A missing `email` entry becomes "", which makes verify and resend return early.
     */
    private val email: String = savedStateHandle["email"] ?: ""

    private val _state = MutableStateFlow(VerifyEmailUiState(email = email))

    /** Reflects entry, pending flags, errors, and the verified flag. */
    val state: StateFlow<VerifyEmailUiState> = _state

    /**
     * Set the code field. Strips non-digits and caps at six, so a pasted "ABC 123 456" or an autofilled
     * "123456" becomes "123456" while a partial entry stays partial.
     *
     * @param value The raw field contents as typed or pasted.
     */
    fun onCodeChange(value: String) {
        // Filtering before capping keeps later digits: "12-34-56-78" gives "123456", not "1234".
        // Any edit also clears the last error.
        val digits = value.filter { it.isDigit() }.take(VerifyEmailUiState.CODE_LENGTH)
        _state.value = _state.value.copy(code = digits, error = null)
    }

    /**
     * Submit the code for the pending address. No-op unless [VerifyEmailUiState.canSubmit] holds and the pending
     * email is known. On success marks [VerifyEmailUiState.verified]; on any failure shows one generic error.
     */
    fun verify() {
        // The code is read here, so edits made while the request runs don't change what is sent.
        val s = _state.value
        if (!s.canSubmit || email.isBlank()) return
        // Set before launching so the pending flag shows at once.
        _state.value = s.copy(verifying = true, error = null)
        viewModelScope.launch {
            // Completion copies the current state, not s, so field edits made meanwhile survive.
            // Every failure cause maps to one message.
            sessionManager.verifyEmailCode(email, s.code).fold(
                onSuccess = {
                    _state.value = _state.value.copy(verifying = false, verified = true)
                },
                onFailure = {
                    _state.value = _state.value.copy(
                        verifying = false,
                        error = "Incorrect or expired code — check it or resend.",
                    )
                },
            )
        }
    }

    /** Drops the pending verification held by [SessionManager]. */
    fun cancelPending() {
        sessionManager.clearPendingVerification()
    }

    /** Ask for a fresh code; on success clear the field and set [VerifyEmailUiState.resent]. */
    fun resend() {
        // The sending flag blocks a second resend until the first completes. Resent is reset so
        // each success sets it anew.
        if (_state.value.sending || email.isBlank()) return
        _state.value = _state.value.copy(sending = true, resent = false, error = null)
        viewModelScope.launch {
            sessionManager.resendVerification(email).fold(
                onSuccess = {
                    _state.value = _state.value.copy(sending = false, resent = true, code = "")
                },
                onFailure = {
                    _state.value = _state.value.copy(sending = false, error = "Couldn't resend — try again")
                },
            )
        }
    }
}
