/*
 * Drives the friends screen: it loads incoming requests, outgoing requests and friends from the
 * API, previews and sends requests by Discovery Code, handles request actions, and starts direct
 * chats. Every change goes through the private _state, and the public state overlays the duress
 * flag from LockManager on top of it. Calls that change server-side lists end with refresh. The
 * busy flag stops resolveAdd, sendRequest and message from overlapping, but act neither checks nor
 * sets it.
 */
package uk.co.beltebex.cipher.ui.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import uk.co.beltebex.cipher.core.DiscoveryCode
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.notify.MessageSyncManager
import uk.co.beltebex.cipher.security.LockManager

/** Friends screen state. While a duress session is active, the incoming, outgoing and
 *  friends lists are exposed as empty. */
@HiltViewModel
class FriendsViewModel @Inject constructor(
    private val api: CipherApi,
    private val repository: CipherRepository,
    private val syncManager: MessageSyncManager,
    lockManager: LockManager,
) : ViewModel() {

    private val _state = MutableStateFlow(FriendsUiState())
    /**
     * The combined flow stays active for 5 seconds after the last collector leaves, so a collector
     * that returns within that window reuses it. Until the first combined value arrives,
     * collectors see a default FriendsUiState.
     */
    val state: StateFlow<FriendsUiState> = combine(_state, lockManager.duressSession) { st, duressOn ->
        if (!duressOn) st else st.copy(
            incoming = emptyList(),
            outgoing = emptyList(),
            friends = emptyList(),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FriendsUiState())

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Each call is caught on its own, so a failing endpoint empties only its own list
            // while the other lists still load. No error is shown for these failures.
            val incoming = runCatching { api.incomingRequests() }.getOrDefault(emptyList())
            val outgoing = runCatching { api.outgoingRequests() }.getOrDefault(emptyList())
            val friends = runCatching { api.friends() }.getOrDefault(emptyList())
            // loading becomes false even when all three calls failed, so an empty screen can stand
            // for either an error or no data.
            _state.update {
                it.copy(
                    loading = false,
                    incoming = incoming,
                    outgoing = outgoing,
                    friends = friends,
                )
            }
        }
    }

    /**
     * Editing the code drops any earlier preview or error, so neither can describe a different
     * code.
     */
    fun onAddInput(v: String) = _state.update { it.copy(addInput = v, addTitle = null, addError = null) }
    fun clearMessage() = _state.update { it.copy(pendingMessage = null, addError = null) }

    /** Fill the field from a scan, then resolve so the user sees who before sending. */
    fun onScanned(scanned: String) {
        // A scan that DiscoveryCode.parse rejects returns null and leaves the state unchanged.
        val code = DiscoveryCode.parse(scanned) ?: return
        _state.update { it.copy(addInput = code, addTitle = null, addError = null) }
        resolveAdd()
    }

    /** Preview the matched user for the typed/scanned Discovery Code (no request yet). */
    fun resolveAdd() {
        val q = DiscoveryCode.normalize(_state.value.addInput)
        // Does nothing if the normalized code is empty or another guarded operation is in flight.
        if (q.isEmpty() || _state.value.busy) return
        _state.update { it.copy(busy = true, addTitle = null, pendingMessage = null, addError = null) }
        viewModelScope.launch {
            runCatching { api.lookupUser(q) }
                // A code edited while its lookup ran gets neither the old preview nor the old error.
                .onSuccess { r ->
                    _state.update { s -> s.copy(busy = false, addTitle = (r.display_name ?: "this user").takeIf { DiscoveryCode.normalize(s.addInput) == q }) }
                }
                .onFailure {
                    // Every lookup failure, including network errors, is reported as no match.
                    _state.update { s -> s.copy(busy = false, addError = "No one matches that code".takeIf { DiscoveryCode.normalize(s.addInput) == q }) }
                }
        }
    }

    /** Send the friend request for the entered Discovery Code. */
    fun sendRequest() {
        val q = DiscoveryCode.normalize(_state.value.addInput)
        if (q.isEmpty() || _state.value.busy) return
        _state.update { it.copy(busy = true, pendingMessage = null, addError = null) }
        viewModelScope.launch {
            runCatching { api.sendFriendRequest(FriendRequestCreate(q)) }
                .onSuccess { r ->
                    val who = r.account.display_name ?: "them"
                    // Any status other than "accepted" is reported as a sent request. If the
                    // account has no display_name, the message uses "them".
                    val msg = if (r.status == "accepted") "You're now friends with $who"
                    else "Request sent to $who"
                    // Clears the field and the preview, then refresh reloads the lists so the new
                    // outgoing request or friend appears.
                    _state.update { it.copy(busy = false, addInput = "", addTitle = null, pendingMessage = msg) }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, addError = sendError(e)) } }
        }
    }

    /** Start a 1:1 with a friend, then signal the screen to open it. */
    fun message(accountId: String) {
        // The busy flag is shared with the add flow, so a lookup that is still running blocks
        // starting a chat.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, pendingMessage = null, addError = null) }
        viewModelScope.launch {
            repository.startDirectByAccountId(accountId)
                .onSuccess { ch -> _state.update { it.copy(busy = false, startedConversationId = ch.id) } }
                .onFailure { e ->
                    val msg = if ((e as? HttpException)?.code() == 403)
                        "You're not connected to them yet" else "Couldn't start chat"
                    // A 403 response is reported as not connected, and any other failure as a
                    // generic error. Both messages go into addError, the same field the add form
                    // uses.
                    _state.update { it.copy(busy = false, addError = msg) }
                }
        }
    }

    /**
     * startedConversationId is a one-shot signal; the screen must clear it, or the chat would open
     * again on the next collection.
     */
    fun consumeStarted() = _state.update { it.copy(startedConversationId = null) }

    /**
     * The notification is cleared only after the accept call succeeds. If the call throws, the
     * rest of the block is skipped.
     */
    fun accept(requestId: String) = act {
        api.acceptFriendRequest(requestId)
        // The request is handled, so dismiss its system notification.
        syncManager.clearFriendRequestNotification()
    }
    fun reject(requestId: String) = act {
        api.rejectFriendRequest(requestId)
        syncManager.clearFriendRequestNotification()
    }
    /**
     * Cancel and unfriend leave notifications untouched.
     */
    fun cancel(requestId: String) = act { api.cancelFriendRequest(requestId) }
    fun unfriend(accountId: String) = act { api.unfriend(accountId) }

    /**
     * On success all three lists are reloaded. On any failure the user gets one generic addError,
     * and no list is changed.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { refresh() }
                .onFailure { _state.update { it.copy(addError = "Something went wrong — try again") } }
        }
    }

    /**
     * Failures that are not HttpException have a null code and fall to the last branch. For
     * example, a 409 response becomes the message about being already friends or a request
     * pending.
     */
    private fun sendError(t: Throwable): String = when ((t as? HttpException)?.code()) {
        404 -> "No one matches that code"
        409 -> "You're already friends or a request is pending"
        400 -> "You can't add yourself"
        else -> "Couldn't send request — try again"
    }
}
