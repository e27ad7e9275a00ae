package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.messaging.AttachmentIo
import uk.co.beltebex.cipher.messaging.DecryptedMessage
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.messaging.crypto.IdentityChangedException
import uk.co.beltebex.cipher.messaging.p2p.P2pManager
import uk.co.beltebex.cipher.messaging.p2p.P2pMessage
import uk.co.beltebex.cipher.messaging.p2p.P2pSession
import uk.co.beltebex.cipher.messaging.p2p.P2pStatus
import uk.co.beltebex.cipher.messaging.p2p.P2pUnreachableException

/**
 * P2P chat between this device and the single peer in a 1:1
 * conversation. Owns the live [P2pSession]: dials when this account
 * initiates ([P2pManager.startOutgoing]) or adopts an already-accepted inbound
 * cord ([P2pManager.acceptIncoming]) when we are the one invited.
 *
 * Unreachability is surfaced as [P2pUiState.unreachable].
 */
@HiltViewModel
class P2pViewModel @Inject constructor(
    private val manager: P2pManager,
    private val messaging: MessagingManager,
    private val api: CipherApi,
    private val tokenStore: TokenStore,
    private val attachmentIo: AttachmentIo,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Throws IllegalStateException when the navigation argument is missing.
     */
    private val conversationId: String = checkNotNull(savedStateHandle["conversationId"])

    private val _state = MutableStateFlow(P2pUiState())
    val state: StateFlow<P2pUiState> = _state
    private var session: P2pSession? = null

    init {
        viewModelScope.launch { begin() }
        // Surface the locally-persisted messages of this conversation.
        viewModelScope.launch {
            // Runs on every emission. Each mark is wrapped on its own, so one failure doesn't stop
            // the rest, and a failed one is tried again on the next emission.
            messaging.observeP2p(conversationId).collect { rows ->
                _state.value = _state.value.copy(
                    messages = rows.map { it.toP2pMessage() },
                )
                // Mark every received, not yet viewed message as viewed.
                rows.filter { !it.mine && it.viewedAt == null }
                    .forEach { runCatching { messaging.markP2pViewed(it.messageId) } }
            }
        }
    }

    /**
     * Positional arguments, so their order must match the P2pMessage constructor.
     */
    private fun DecryptedMessage.toP2pMessage(): P2pMessage =
        P2pMessage(messageId, text, mine, createdAt, kind, mime, fileName, localPath, width, height)

    private suspend fun begin() {
        val details = runCatching { api.conversation(conversationId) }.getOrNull()
        // If the fetch fails, details and peer are null, so the nickname falls back to "Peer" and
        // no outgoing dial is tried.
        val peer = details?.members?.firstOrNull { it.account_id != tokenStore.accountId }
        _state.value = _state.value.copy(
            peerName = peer?.nickname ?: peer?.display_name ?: "Peer",
        )

        // Invited into an accepted cord: adopt the live one the manager
        // already paired as responder.
        val incoming = manager.incoming.value
        // Checked before the peer result is used, so an accepted invite is still adopted when the
        // conversation fetch failed.
        if (incoming != null && incoming.conversationId == conversationId) {
            bind(manager.acceptIncoming(incoming))
            return
        }

        val otherAccountId = peer?.account_id
        if (otherAccountId == null) {
            _state.value = _state.value.copy(
                status = P2pStatus.UNREACHABLE,
                unreachable = true,
            )
            return
        }
        // An identity change leaves unreachable false, so it is shown through identityChanged
        // instead of the unreachable banner.
        try {
            bind(manager.startOutgoing(conversationId, otherAccountId))
        } catch (e: P2pUnreachableException) {
            _state.value = _state.value.copy(
                status = P2pStatus.UNREACHABLE,
                unreachable = true,
            )
        } catch (e: IdentityChangedException) {
            // The peer's identity key changed.
            _state.value = _state.value.copy(
                status = P2pStatus.UNREACHABLE,
                identityChanged = true,
            )
        }
    }

    private fun bind(s: P2pSession) {
        session = s
        viewModelScope.launch {
            // The unreachable flag is sticky: a later status other than UNREACHABLE never clears
            // it, and only dismissUnreachable does.
            s.status.collect { status ->
                _state.value = _state.value.copy(
                    status = status,
                    unreachable = _state.value.unreachable || status == P2pStatus.UNREACHABLE,
                )
            }
        }
    }

    fun onInput(text: String) {
        _state.value = _state.value.copy(input = text)
    }

    fun send() {
        val text = _state.value.input.trim()
        // Whitespace-only input sends nothing and leaves the input as typed.
        if (text.isEmpty()) return
        session?.sendText(text)
        _state.value = _state.value.copy(input = "")
    }

    /**
     * Sends picked attachments straight over the live cord; attachments that
     * fail to load are skipped.
     */
    fun sendAttachments(uris: List<Uri>) {
        // Without a live session the picked URIs are dropped. The session is captured here, so
        // every item in this batch goes to the same session.
        val s = session ?: return
        viewModelScope.launch {
            for (uri in uris) {
                val item = runCatching { attachmentIo.fromUri(uri) }.getOrNull() ?: continue
                s.sendAttachment(item)
            }
        }
    }

    /** Acknowledges the unreachable banner. */
    fun dismissUnreachable() {
        // The status is left unchanged.
        _state.value = _state.value.copy(unreachable = false)
    }

    override fun onCleared() {
        // Clear the manager's consumed one-shot so a later re-invite dials
        // fresh instead of finding a stale incoming.
        manager.clearIncoming()
    }
}
