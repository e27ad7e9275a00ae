package uk.co.beltebex.cipher.ui.messaging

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
import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.security.LockManager

/**
 * Drives the new-group screen. Loads the friend list, holds a name + the set of
 * selected participants, and on create asks the repository to create the group.
 * On success it exposes the new conversation id so the screen can open the
 * fresh thread.
 */
@HiltViewModel
class NewGroupViewModel @Inject constructor(
    private val repository: CipherRepository,
    lockManager: LockManager,
) : ViewModel() {

    /**
     * Holds the unmasked values. Duress masking applies only to the exposed state, so the loaded
     * friends and selection are kept here.
     */
    private val _state = MutableStateFlow(NewGroupUiState())

    /** Duress (decoy) mode: suppress contact data so the group builder shows an
     *  empty friend list and clears any selection. `combine` reacts to
     *  [LockManager.duressSession] at once. */
    val state: StateFlow<NewGroupUiState> =
        combine(_state, lockManager.duressSession) { base, duress ->
            if (duress) base.copy(friends = emptyList(), selected = emptySet()) else base
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = NewGroupUiState(),
        )

    init {
        loadFriends()
    }

    private fun loadFriends() {
        viewModelScope.launch {
            // Either branch clears loading. On failure the friend list keeps its prior value, and
            // the error uses a fixed message when the exception has none.
            repository.friends().fold(
                onSuccess = { friends ->
                    _state.value = _state.value.copy(friends = friends, loading = false)
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.message ?: "Couldn't load friends",
                    )
                },
            )
        }
    }

    /** Group name input. */
    fun onName(value: String) {
        _state.value = _state.value.copy(name = value, error = null)
    }

    /** Toggle a contact's membership in the selection. */
    fun toggle(accountId: String) {
        val current = _state.value.selected
        // Toggling "a" on {a} gives {}, and toggling "b" on {a} gives {a, b}. Being a set, the
        // selection never holds an id twice.
        val next = if (accountId in current) current - accountId else current + accountId
        _state.value = _state.value.copy(selected = next, error = null)
    }

    /** Create the group with the current (trimmed) name + selection. */
    fun create() {
        // The request uses this snapshot, so edits made after the call don't change what is sent.
        val s = _state.value
        if (!s.canCreate) return
        _state.value = s.copy(creating = true, error = null)
        viewModelScope.launch {
            // Only the sent name is trimmed: "  Team " goes out as "Team" while the field keeps
            // its spaces.
            repository.createGroup(s.name.trim(), s.selected.toList()).fold(
                onSuccess = { conversation ->
                    _state.value = _state.value.copy(
                        creating = false,
                        createdConversationId = conversation.id,
                    )
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(
                        creating = false,
                        error = e.message ?: "Couldn't create group",
                    )
                },
            )
        }
    }
}
