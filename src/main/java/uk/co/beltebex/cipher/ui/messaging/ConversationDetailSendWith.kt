/*
 * Runs a send block in the view model's scope, then clears the sending flag, recording an error
 * message on failure.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun ConversationDetailViewModel.sendWith(block: suspend () -> Unit) {
    viewModelScope.launch {
        // runCatching catches whatever the block throws, so a failed send becomes error text,
        // defaulting to "Send failed".
        runCatching { block() }
            .onSuccess { _state.value = _state.value.copy(sending = false) }
            .onFailure { e -> _state.value = _state.value.copy(sending = false, error = e.message ?: "Send failed") }
    }
}
