package uk.co.beltebex.cipher.ui.messaging

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.core.DiscoveryCode
import uk.co.beltebex.cipher.data.repository.CipherRepository

/**
 * Drives the "New message" flow: the user pastes or scans a discovery code, we
 * resolve it via `lookupUser` to confirm who they found, then
 * `startDirectByCode` opens the direct conversation and exposes its id so the
 * screen can go straight into it.
 *
 * A failure surfaces a readable [NewMessageUiState.error].
 */
@HiltViewModel
class NewMessageViewModel @Inject constructor(
    private val repository: CipherRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    private val _state = MutableStateFlow(NewMessageUiState())
    val state: StateFlow<NewMessageUiState> = _state

    init {
        // Entered with a "code" nav argument: pre-fill the normalised code and
        // resolve it straight away. An argument that normalises to empty is ignored.
        savedStateHandle.get<String>("code")?.let { raw ->
            DiscoveryCode.normalize(raw).takeIf { it.isNotEmpty() }?.let { normalized ->
                _state.value = _state.value.copy(code = normalized)
                // Runs the lookup from init, so the confirmation can appear without any user
                // action.
                resolve()
            }
        }
    }

    /** Update the code field (dropping any stale resolution/error as the user types). */
    fun onCode(value: String) {
        // The code is stored as typed, and resolve and start normalise it. Clearing resolvedName
        // keeps a confirmation from showing against a different code.
        _state.value = _state.value.copy(code = value, error = null, resolvedName = null)
    }

    /**
     * Accept a scanned QR payload: extract the code via [DiscoveryCode.parse] and
     * resolve it immediately. No-op if unrecognised.
     */
    fun onScanned(scanned: String) {
        // An unrecognised payload returns here, leaving the current code and any error untouched.
        val parsed = DiscoveryCode.parse(scanned) ?: return
        _state.value = _state.value.copy(code = parsed, error = null, resolvedName = null)
        resolve()
    }

    /**
     * Resolve the entered code via `lookupUser` and, on success, show who was
     * found ([NewMessageUiState.resolvedName]). No-op while already loading or
     * when the normalised code is empty.
     */
    fun resolve() {
        val code = DiscoveryCode.normalize(_state.value.code)
        // resolve and start share the loading flag, which is set before launching. A second
        // request is dropped until the first finishes.
        if (code.isEmpty() || _state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null, resolvedName = null)
        viewModelScope.launch {
            // Every failure, whatever its cause, shows the same no-match message. A missing
            // display name falls back to "this user".
            repository.lookupUser(code).fold(
                // A code edited while its lookup ran gets neither the old name nor the old error.
                onSuccess = { result ->
                    _state.value = _state.value.copy(
                        loading = false,
                        resolvedName = (result.display_name ?: "this user")
                            .takeIf { DiscoveryCode.normalize(_state.value.code) == code },
                    )
                },
                onFailure = {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = "No one matches that code".takeIf { DiscoveryCode.normalize(_state.value.code) == code },
                    )
                },
            )
        }
    }

    /**
     * Start the direct chat for the entered code, then expose the returned
     * conversation id. No-op while already loading or when the normalised code
     * is empty.
     */
    fun start() {
        val code = DiscoveryCode.normalize(_state.value.code)
        if (code.isEmpty() || _state.value.loading) return
        // resolvedName is kept so the confirmation stays visible while the chat starts. start
        // doesn't require a prior resolve.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            repository.startDirectByCode(code).fold(
                onSuccess = { conversation ->
                    _state.value = _state.value.copy(
                        loading = false,
                        startedConversationId = conversation.id,
                    )
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.message ?: "Could not start chat",
                    )
                },
            )
        }
    }
}
