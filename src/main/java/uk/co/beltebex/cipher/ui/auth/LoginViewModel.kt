/*
 * Keeps the sign-in and sign-up form as one immutable LoginUiState in a StateFlow, and each input
 * handler replaces it with an updated copy. login, register and submitMfa each return early while
 * loading is set, then set loading, call SessionManager in viewModelScope and fold the Result back
 * into the state. A successful login either authenticates, stores an MFA token that submitMfa
 * needs, or sets a verification email. A successful register sets the verification email, which
 * consumeVerification later clears.
 */
package uk.co.beltebex.cipher.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.LoginStep
import uk.co.beltebex.cipher.auth.SessionManager

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val sessionManager: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    fun onEmail(value: String) {
        _state.value = _state.value.copy(email = value)
    }
    fun onPassword(value: String) {
        // Strength is recomputed on every change, so it always matches the current password.
        _state.value = _state.value.copy(password = value, passwordStrength = strengthOf(value))
    }
    fun onDisplayName(value: String) {
        _state.value = _state.value.copy(displayName = value)
    }
    fun onMfaCode(value: String) {
        _state.value = _state.value.copy(mfaCode = value)
    }
    fun setRegistering(registering: Boolean) {
        // Switching between sign-in and sign-up drops any error left from the other mode.
        _state.value = _state.value.copy(registering = registering, error = null)
    }

    fun login() {
        val s = _state.value
        // Stops a second submit while a request is running; loading is cleared only in the fold
        // callbacks.
        if (s.loading) return
        _state.value = s.copy(loading = true, error = null)
        viewModelScope.launch {
            // Only the email is trimmed, so spaces stay part of the password. The callbacks copy
            // _state.value rather than s, so edits made while waiting are kept.
            sessionManager.login(s.email.trim(), s.password).fold(
                onSuccess = { step ->
                    when (step) {
                        is LoginStep.Done ->
                            _state.value = _state.value.copy(loading = false, authenticated = true)
                        is LoginStep.Mfa ->
                            _state.value = _state.value.copy(loading = false, mfaToken = step.mfaToken)
                        is LoginStep.VerificationRequired ->
                            _state.value =
                                _state.value.copy(loading = false, verificationEmail = step.email)
                    }
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(loading = false, error = e.message ?: "Sign-in failed")
                },
            )
        }
    }

    fun register() {
        val s = _state.value
        if (s.loading) return
        // This check runs before any network call and leaves loading unset.
        if (s.displayName.isBlank()) {
            _state.value = s.copy(error = "Display name is required")
            return
        }
        _state.value = s.copy(loading = true, error = null)
        viewModelScope.launch {
            // On success the stored email is the trimmed one captured before launch, not whatever
            // the field holds later.
            sessionManager.register(s.email.trim(), s.password, s.displayName.trim()).fold(
                onSuccess = {
                    _state.value =
                        _state.value.copy(loading = false, verificationEmail = s.email.trim())
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(loading = false, error = e.message ?: "Sign-up failed")
                },
            )
        }
    }

    fun submitMfa() {
        val s = _state.value
        // Does nothing unless an earlier login returned an MFA step.
        val token = s.mfaToken ?: return
        if (s.loading) return
        _state.value = s.copy(loading = true, error = null)
        viewModelScope.launch {
            // Any failure shows the same "Invalid code" message, whatever the exception says.
            sessionManager.completeMfa(token, s.mfaCode).fold(
                onSuccess = { _state.value = _state.value.copy(loading = false, authenticated = true) },
                onFailure = {
                    _state.value = _state.value.copy(loading = false, error = "Invalid code")
                },
            )
        }
    }

    fun consumeVerification() {
        // Clears the email so later emissions of the state no longer carry it.
        _state.value = _state.value.copy(verificationEmail = null)
    }

    // Scores 0..4: length, letter/digit mix, and special characters or mixed case.
    private fun strengthOf(pw: String): Int {
        // Example: "Passw0rd" scores 1 for length 8, 1 for digits with letters, and 1 for mixed
        // case, giving 3. "abc" scores 0.
        if (pw.isEmpty()) return 0
        var score = 0
        if (pw.length >= 8) score++
        if (pw.length >= 12) score++
        val hasMix = pw.any { it.isDigit() } && pw.any { it.isLetter() }
        if (hasMix) score++
        val hasSpecial = pw.any { !it.isLetterOrDigit() }
        val hasUpperLower = pw.any { it.isUpperCase() } && pw.any { it.isLowerCase() }
        // Special characters and mixed case share one point, so having both still adds only 1.
        if (hasSpecial || hasUpperLower) score++
        return score.coerceIn(0, 4)
    }
}
