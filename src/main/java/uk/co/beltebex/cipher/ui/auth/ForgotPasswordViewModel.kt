/*
 * Holds the reset screen's email and progress in one state flow. The screen passes typing to
 * onEmail, then calls submit to send one reset request.
 */
package uk.co.beltebex.cipher.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.data.repository.CipherRepository

@HiltViewModel
class ForgotPasswordViewModel @Inject constructor(
    private val repository: CipherRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ForgotUiState())
    val state: StateFlow<ForgotUiState> = _state

    fun onEmail(value: String) {
        _state.value = _state.value.copy(email = value)
    }

    fun submit() {
        val email = _state.value.email.trim()
        // Blank or whitespace-only input, or a request already in flight, makes submit return
        // without effect.
        if (email.isEmpty() || _state.value.loading) return
        // This is set synchronously before the coroutine starts, so a second tap hits the guard
        // above.
        _state.value = _state.value.copy(loading = true)
        viewModelScope.launch {
            // The result is ignored: the confirmation is shown whether or not the request succeeded.
            repository.forgotPassword(email)
            _state.value = _state.value.copy(loading = false, sent = true)
        }
    }
}
