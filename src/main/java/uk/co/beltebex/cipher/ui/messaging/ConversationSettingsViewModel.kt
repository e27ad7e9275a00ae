package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.core.CropImage
import uk.co.beltebex.cipher.data.dto.ConversationDto
import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.messaging.DecryptedMessage
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.security.ChatRelockDelay
import uk.co.beltebex.cipher.security.CredentialRole
import uk.co.beltebex.cipher.security.LockManager
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.security.LockStore
import uk.co.beltebex.cipher.security.SetCredentialResult
import uk.co.beltebex.cipher.security.WipeController
import uk.co.beltebex.cipher.security.WipeDepth

/**
 * isGroup compares type to this; any other value isn't a group.
 */
const val CONVERSATION_TYPE_GROUP = "group"

private const val WALLPAPER_PREVIEW_DIM = 480

@HiltViewModel
class ConversationSettingsViewModel @Inject constructor(
    private val repository: CipherRepository,
    private val lockStore: LockStore,
    private val lockManager: LockManager,
    private val wipeController: WipeController,
    private val messaging: MessagingManager,
    tokenStore: TokenStore,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * A missing conversationId argument throws IllegalStateException and fails construction.
     */
    private val conversationId: String = checkNotNull(savedStateHandle["conversationId"])
    private val myAccountId: String? = tokenStore.accountId

    private val _state = MutableStateFlow(ConversationSettingsUiState())
    val state: StateFlow<ConversationSettingsUiState> = _state

    private val _left = MutableStateFlow(false)
    val left: StateFlow<Boolean> = _left

    /** Decoded wallpaper thumbnail for the settings preview. */
    private val _wallpaper = MutableStateFlow<ImageBitmap?>(null)
    val wallpaper: StateFlow<ImageBitmap?> = _wallpaper

    private fun syncWallpaperPreview(hasWallpaper: Boolean, force: Boolean) {
        if (!hasWallpaper) {
            _wallpaper.value = null
            return
        }
        // Without force, a preview already on screen is kept, so a plain reload does not fetch the
        // wallpaper again. Upload and remove pass force so a changed image replaces the old one.
        if (!force && _wallpaper.value != null) return
        viewModelScope.launch {
            // A failed fetch leaves the current preview as it is.
            repository.wallpaperBytes(conversationId).onSuccess { bytes ->
                if (bytes == null) {
                    // Null bytes mean no wallpaper is stored, so the preview is cleared.
                    _wallpaper.value = null
                    return@onSuccess
                }
                // Decoding runs on Dispatchers.Default, away from the main thread, and is capped
                // at 480 px on the longest side. If decoding returns null, the preview is cleared.
                _wallpaper.value =
                    withContext(Dispatchers.Default) { CropImage.decodeThumbnail(bytes, maxDim = WALLPAPER_PREVIEW_DIM) }
                        ?.asImageBitmap()
            }
        }
    }

    private val scope = LockScope.Conversation(conversationId)

    private val _lockMessage = MutableStateFlow<String?>(null)

    /**
     * True when the whole session is under duress or this chat alone is.
     */
    private val chatDuress = combine(
        lockManager.duressSession,
        lockManager.duressConversations,
    ) { whole, chatIds -> whole || conversationId in chatIds }

    /**
     * credentialsVersion is used only as a trigger; its value is ignored because the lockStore
     * reads below are plain calls, so bumping the version makes them run again.
     * WhileSubscribed(5_000) keeps the sources collected for five seconds after the last observer
     * leaves.
     */
    val lock: StateFlow<ChatLockUiState> =
        combine(
            lockStore.lockedConversations,
            lockStore.credentialsVersion,
            wipeController.observeHiddenCount(scope),
            chatDuress,
            _lockMessage,
        ) { locked, _, hidden, chatDuress, message ->
            ChatLockUiState(
                locked = conversationId in locked,
                hasOwnCredential = lockStore.hasCredential(scope, CredentialRole.PRIMARY),
                effectiveMethod = lockStore.effectiveMethod(scope),
                usesInternalFallback = lockStore.usesInternalCredential(scope),
                hasDuress = lockStore.hasCredential(scope, CredentialRole.DURESS),
                duressDepth = lockStore.duressDepth(scope),
                relockDelay = lockStore.chatRelockDelay(conversationId),
                hiddenCount = hidden,
                duressSession = chatDuress,
                message = message,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatLockUiState())

    init {
        load()
    }

    fun load(refreshWallpaper: Boolean = false) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            repository.conversation(conversationId)
                .onSuccess { convo ->
                    _state.value = convo.toSettingsState()
                    syncWallpaperPreview(convo.has_wallpaper, refreshWallpaper)
                }
                .onFailure { error ->
                    _state.update {
                        // Data already loaded stays in place; only loading, saving and error change,
                        // so a failed reload after a mutation ends its saving state too.
                        it.copy(loading = false, saving = false, error = error.message ?: "Couldn't load settings")
                    }
                }
        }
    }

    private fun ConversationDto.toSettingsState(): ConversationSettingsUiState {
        // If this account is not among the members, me is null and isAdmin is false.
        val me = members.firstOrNull { it.account_id == myAccountId }
        return ConversationSettingsUiState(
            loading = false,
            type = type,
            title = displayTitle(this, myAccountId),
            members = members,
            myAccountId = myAccountId,
            isAdmin = me?.role == "admin",
            ownerAccountId = owner_account_id,
            disappearingTtl = disappearing_ttl,
            pinPolicy = pin_policy,
            notifyMuted = notify_muted,
            hasWallpaper = has_wallpaper,
            hasAvatar = has_avatar,
            avatarUrl = avatar_url,
        )
    }

    /** Apply a mutation, then reload the conversation. */
    private fun mutate(refreshWallpaper: Boolean = false, block: suspend () -> Result<Unit>) {
        // On success saving stays set until the reload replaces the state or fails.
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            block()
                .onSuccess { load(refreshWallpaper = refreshWallpaper) }
                .onFailure { error -> _state.update { it.copy(saving = false, error = error.message ?: "Something went wrong") } }
        }
    }

    fun setDisappearing(ttlSeconds: Int?) = mutate { repository.setDisappearing(conversationId, ttlSeconds) }

    /** Resolve each typed code to an account id, then add them as members. */
    fun addMembers(codes: List<String>) {
        // Whitespace is trimmed and blank entries are dropped. With nothing left, state is not
        // touched.
        val clean = codes.map { it.trim() }.filter { it.isNotEmpty() }
        if (clean.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            // Lookups run one after another. A failed lookup or an unmatched code is dropped
            // silently, so a partial match adds only the accounts that were found.
            val ids = clean.mapNotNull { code ->
                repository.lookupUser(code).getOrNull()?.account_id
            }
            if (ids.isEmpty()) {
                _state.update { it.copy(saving = false, error = "No one matches those codes") }
                return@launch
            }
            repository.updateMembers(conversationId, add = ids)
                .onSuccess { load() }
                .onFailure { error -> _state.update { it.copy(saving = false, error = error.message ?: "Something went wrong") } }
        }
    }

    fun removeMember(accountId: String) {
        mutate { repository.updateMembers(conversationId, remove = listOf(accountId)) }
    }

    /** Grant admin to a member, then reload. */
    fun grantAdmin(accountId: String) {
        mutate { repository.updateAdmins(conversationId, grant = listOf(accountId)) }
    }

    /** Revoke admin from a member, then reload. */
    fun revokeAdmin(accountId: String) {
        mutate { repository.updateAdmins(conversationId, revoke = listOf(accountId)) }
    }

    /** Transfer group ownership to another member, then reload. */
    fun transferOwner(accountId: String) {
        mutate { repository.transferOwner(conversationId, accountId) }
    }

    /** Set a private nickname for [accountId] in this group, then reload. */
    fun setNickname(accountId: String, nickname: String) {
        // The nickname is sent trimmed; an empty result is still sent.
        mutate { repository.setNicknames(conversationId, mapOf(accountId to nickname.trim())) }
    }

    /** Send a friend request to [accountId], then reload. */
    fun addFriend(accountId: String) {
        mutate { repository.sendFriendRequestTo(accountId) }
    }

    fun rename(name: String) {
        // A blank name is ignored; otherwise the name is sent trimmed.
        if (name.isBlank()) return
        mutate { repository.renameConversation(conversationId, name.trim()) }
    }

    /** Set who may pin messages in this conversation, then reload. */
    fun setPinPolicy(policy: String) {
        mutate { repository.setPinPolicy(conversationId, policy) }
    }

    /**
     * Silence [accountId] in this group until [seconds] from now (null: no end time), then reload.
     */
    fun silenceMember(accountId: String, seconds: Long?) {
        // Instant.toString gives ISO-8601 in UTC; for example, 3600 gives the time one hour from
        // now, ending in Z. A null seconds value is passed through as null.
        val until = seconds?.let { Instant.now().plusSeconds(it).toString() }
        mutate { repository.silenceMember(conversationId, accountId, until) }
    }

    /**
     * Mute/unmute notifications for this conversation. Flips the local flag immediately, then
     * confirms with the server, reverting on failure; no reload follows.
     */
    fun setMuted(muted: Boolean) {
        // The flag is set before the server call, and on failure it is set back to the opposite
        // value. The error may be null when the failure has no message.
        _state.update { it.copy(notifyMuted = muted) }
        viewModelScope.launch {
            repository.setMuted(conversationId, muted).onFailure { error ->
                _state.update { it.copy(notifyMuted = !muted, error = error.message) }
            }
        }
    }

    // ── Chat lock ────────────────────────────────────────────────────────────
    // [clearLockMessage] drops a stale result.

    fun setChatLocked(locked: Boolean) = lockStore.setConversationLocked(conversationId, locked)

    fun setChatCredential(method: LockMethod, secret: String) =
        lockStore.setCredential(scope, CredentialRole.PRIMARY, method, secret).report()

    fun removeChatCredential() {
        lockStore.clearCredential(scope, CredentialRole.PRIMARY)
        // Clearing the message stops an earlier set result from showing after the removal.
        clearLockMessage()
    }

    fun setChatDuress(method: LockMethod, secret: String, depth: WipeDepth) =
        lockStore.setCredential(scope, CredentialRole.DURESS, method, secret, depth).report()

    /** Set this chat's relock delay. */
    fun setChatRelockDelay(delay: ChatRelockDelay) =
        lockStore.setChatRelockDelay(conversationId, delay)

    fun removeChatDuress() {
        lockStore.clearCredential(scope, CredentialRole.DURESS)
        clearLockMessage()
    }

    /**
     * Restore history hidden in this chat. Does nothing during a duress session or while
     * this chat is under duress.
     */
    fun restoreHiddenHistory() {
        // This makes the same check as chatDuress, but against the current values, so a restore is
        // refused even when lock has no collectors.
        if (lockManager.duressSession.value || conversationId in lockManager.duressConversations.value) return
        viewModelScope.launch { wipeController.restore(scope) }
    }

    /** Drop a stale set/remove result message. */
    fun clearLockMessage() {
        _lockMessage.value = null
    }

    private fun SetCredentialResult.report() {
        _lockMessage.value = when (this) {
            // OK clears any earlier message.
            SetCredentialResult.OK -> null
            SetCredentialResult.MUST_DIFFER ->
                "That matches your other unlock — pick something different."
            SetCredentialResult.NEEDS_PRIMARY ->
                "Set a lock for this chat before adding a duress unlock."
            SetCredentialResult.INVALID -> "Couldn't set that — try again."
        }
    }

    /** This chat's stored messages, which the chat's search filters. */
    val messages: StateFlow<List<DecryptedMessage>> =
        messaging.observeMessages(conversationId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Clear this chat for everyone: the server deletes each stored message for every member (where
     * this account may: its own, or any as a group admin), then this device's copy of the chat is
     * deleted.
     */
    fun clearHistory() = mutate {
        runCatching { messaging.deleteMessages(messaging.observeMessages(conversationId).first()) }
            .onSuccess { wipeController.wipe(scope, WipeDepth.LOCAL) }
    }

    /** Delete this chat's messages from this device only; the server and other members keep theirs. */
    fun clearOnDevice() = wipeController.wipe(scope, WipeDepth.LOCAL)

    fun uploadWallpaper(bytes: ByteArray, contentType: String) {
        // refreshWallpaper forces a refetch of the thumbnail even though one is already shown.
        mutate(refreshWallpaper = true) { repository.uploadWallpaper(conversationId, bytes, contentType) }
    }

    fun removeWallpaper() {
        mutate(refreshWallpaper = true) { repository.deleteWallpaper(conversationId) }
    }

    fun uploadGroupAvatar(bytes: ByteArray, contentType: String) {
        mutate { repository.uploadConversationAvatar(conversationId, bytes, contentType) }
    }

    fun removeGroupAvatar() {
        mutate { repository.deleteConversationAvatar(conversationId) }
    }

    /**
     * Leave/delete the thread. For a group you own, pass [newOwnerAccountId] to hand
     * ownership to that member. Navigates away on success.
     */
    fun leaveOrDelete(newOwnerAccountId: String? = null) {
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            // Success never reloads, so saving stays set. The screen is expected to leave once
            // left turns true.
            repository.deleteConversation(conversationId, newOwnerAccountId)
                .onSuccess { _left.value = true }
                .onFailure { error -> _state.update { it.copy(saving = false, error = error.message ?: "Couldn't leave") } }
        }
    }
}
