package uk.co.beltebex.cipher.ui.messaging

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.core.AppConfig
import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.messaging.AttachmentIo
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.messaging.VoiceRecorder
import uk.co.beltebex.cipher.messaging.call.CallManager
import uk.co.beltebex.cipher.security.LockManager
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.security.LockStore
import uk.co.beltebex.cipher.security.VerifyResult
import uk.co.beltebex.cipher.security.WipeController

/**
 * Chat state for one conversation: messages, input, selection, voice
 * recording, attachments and lock gating.
 */
@HiltViewModel
class ConversationDetailViewModel @Inject constructor(
    internal val messaging: MessagingManager,
    internal val attachmentIo: AttachmentIo,
    private val voiceRecorder: VoiceRecorder,
    internal val lockStore: LockStore,
    private val lockManager: LockManager,
    private val wipeController: WipeController,
    private val repository: CipherRepository,
    private val callManager: CallManager,
    private val tokenStore: TokenStore,
    savedStateHandle: SavedStateHandle,
) : ViewModel(), AttachmentHost {

    /** Whether calling is enabled, taken from [AppConfig]. */
    val callingEnabled: Boolean = AppConfig.callingEnabled

    /** Place an outgoing call to the other member(s) of this conversation;
     *  [video] picks an audio or video call.
     *  Fetches the conversation for member display names. */
    fun placeCall(video: Boolean) {
        viewModelScope.launch {
            val conv = repository.conversation(conversationId).getOrNull() ?: return@launch
            val me = tokenStore.accountId
            // The caller is excluded. A conversation with no other member places no call.
            val calleeIds = conv.members.map { it.account_id }.filter { it != me }
            if (calleeIds.isEmpty()) return@launch
            // A group uses the conversation name. Otherwise the first other member's display name
            // is used, which may be null.
            val calleeName = if (conv.type == "group") conv.name
                else conv.members.firstOrNull { it.account_id != me }?.display_name
            callManager.placeCall(conversationId, calleeIds, calleeName, video)
        }
    }

    /**
     * Construction throws if the navigation arguments lack "conversationId".
     */
    internal val conversationId: String = checkNotNull(savedStateHandle.get<String>("conversationId"))
    internal val scope = LockScope.Conversation(conversationId)

    internal val _state = MutableStateFlow(ConversationUiState())
    val state: StateFlow<ConversationUiState> = _state

    /** Per-conversation chat wallpaper, null when none is loaded. */
    private val _wallpaper = MutableStateFlow<ImageBitmap?>(null)
    val wallpaper: StateFlow<ImageBitmap?> = _wallpaper

    /** Conversation title; "Conversation" until the conversation is loaded. */
    private val _title = MutableStateFlow("Conversation")
    val title: StateFlow<String> = _title

    /**
     * The [LockMethod] the lock screen should be configured for. Re-evaluated
     * for this conversation's scope on every credential change.
     */
    val lockMethod: StateFlow<LockMethod> = lockStore.credentialsVersion
        .map { lockStore.effectiveMethod(scope) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), lockStore.effectiveMethod(scope))

    /** Biometric unlock isn't offered for a conversation; always false. */
    val biometricEnabled: StateFlow<Boolean> = MutableStateFlow(false)

    /** True when this conversation is locked but its scope has no effective
     *  primary credential, so the lock can't be enforced. */
    val notEnforceable: StateFlow<Boolean> = combine(
        lockStore.lockedConversations,
        lockStore.credentialsVersion,
    ) { locked, _ ->
        locked.contains(conversationId) && !lockStore.hasEffectivePrimary(scope)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** True when this conversation is locked AND hasn't been unlocked this
     *  session. */
    val gated: StateFlow<Boolean> = combine(
        lockStore.credentialsVersion,
        lockStore.lockedConversations,
        lockManager.unlockedConversations,
    ) { _, locked, unlocked ->
        lockStore.isConversationLocked(conversationId) && conversationId !in unlocked
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init {
        viewModelScope.launch {
            messaging.observeMessages(conversationId).collectLatest { msgs ->
                _state.value = _state.value.copy(messages = msgs)
                // Messages re-emit after every change; mark newer seqs read
                // while the screen is visible.
                markReadIfVisible()
            }
        }
        // Becoming unlocked counts as readable, so track the gate state and
        // mark read without requiring a resume.
        viewModelScope.launch {
            // This collector keeps `gated` subscribed for the ViewModel's lifetime, so the
            // `gated.value` read in markReadIfVisible stays current instead of freezing under
            // WhileSubscribed.
            gated.collect { isGated ->
                if (!isGated) markReadIfVisible()
            }
        }
        refresh()
        loadTitle()
    }

    /** Re-resolve the title; also called on resume. */
    private fun loadTitle() {
        viewModelScope.launch {
            repository.conversation(conversationId).onSuccess { c ->
                _title.value = displayTitle(c, tokenStore.accountId)
            }
        }
    }

    /** Fetch this conversation's wallpaper (if any) for display behind the
     *  message list. A failed fetch leaves the current value; no wallpaper
     *  or undecodable bytes clear it. */
    fun loadWallpaper() {
        viewModelScope.launch {
            repository.wallpaperBytes(conversationId).onSuccess { bytes ->
                _wallpaper.value = bytes?.let {
                    // decodeByteArray returns null for undecodable bytes, and runCatching turns a
                    // thrown decode error into null too. Either way the wallpaper is cleared.
                    runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        .getOrNull()?.asImageBitmap()
                }
            }
        }
    }

    fun onInput(value: String) {
        _state.value = _state.value.copy(input = value)
    }

    fun refresh() {
        viewModelScope.launch {
            // A failed sync only records an error. Read marking still runs afterwards.
            runCatching { messaging.sync(conversationId) }
                .onFailure { _state.value = _state.value.copy(error = it.message) }
            // A sync may pull new messages; mark them read if we're on screen.
            markReadIfVisible()
        }
    }

    /** Screen entered: re-evaluate relock, then refresh the title and read state. */
    fun onScreenResumed() {
        // Relock is evaluated before the screen counts as resumed, so markReadIfVisible below sees
        // the updated gate.
        lockManager.evaluateConversationRelock(conversationId)
        screenResumed = true
        loadTitle()
        markReadIfVisible()
    }

    /** Screen left. A configuration change doesn't count as leaving the conversation. */
    fun onScreenPaused(configurationChange: Boolean = false) {
        screenResumed = false
        // A configuration change doesn't count as leaving, so rotation alone doesn't call
        // onConversationLeft.
        if (!configurationChange) lockManager.onConversationLeft(conversationId)
    }

    private var screenResumed = false
    private var lastMarkedSeq: Long = 0L

    /** Fires mark-read for the highest seen seq if the chat screen is
     *  visible AND unlocked AND we have a newer seq than we last marked.
     *  `lastMarkedSeq` throttles duplicate calls as the flow re-emits. */
    internal fun markReadIfVisible() {
        // Reads are only reported while the screen is resumed and not behind the lock gate.
        if (!screenResumed || gated.value) return
        val top = _state.value.messages.maxOfOrNull { it.seq } ?: return
        // Re-emits with the same highest seq stop here. With seqs 3 and 7 loaded, 7 is marked
        // once, and nothing fires again until a seq above 7 appears.
        if (top <= lastMarkedSeq) return
        // This is advanced before the call runs, so a failed markRead for this seq is not retried
        // until a higher seq arrives.
        lastMarkedSeq = top
        viewModelScope.launch {
            // A failed markRead is dropped silently.
            runCatching { messaging.markRead(conversationId, top) }
        }
    }

    fun send() {
        val content = _state.value.input.trim()
        // Blank input, or a send already in flight, does nothing.
        if (content.isEmpty() || _state.value.sending) return
        // The input is cleared at once and is not put back if the send fails.
        _state.value = _state.value.copy(input = "", sending = true, error = null)
        viewModelScope.launch {
            runCatching { messaging.sendText(conversationId, content) }
                .onSuccess { _state.value = _state.value.copy(sending = false) }
                .onFailure {
                    _state.value = _state.value.copy(
                        sending = false,
                        error = it.message ?: "Send failed",
                    )
                }
        }
    }

    override suspend fun saveImageToGallery(messageId: String): Boolean =
        messaging.saveImageToGallery(messageId)

    // ── Selection ───────────────────────────────────────────────────────────
    fun selectMessages(ids: List<String>) {
        // Set union, so an id that is already selected is not duplicated.
        _state.value = _state.value.copy(selectedIds = _state.value.selectedIds + ids)
    }
    fun toggleSelection(ids: List<String>) {
        val sel = _state.value.selectedIds
        // If every id is already selected, they are all removed; otherwise they are all added.
        // With selection {a}, toggling [a, b] gives {a, b}, and toggling again gives {}.
        val allSelected = ids.all { it in sel }
        _state.value = _state.value.copy(
            selectedIds = if (allSelected) sel - ids.toSet() else sel + ids,
        )
    }
    fun clearSelection() {
        if (_state.value.selectedIds.isNotEmpty()) {
            _state.value = _state.value.copy(selectedIds = emptySet())
        }
    }
    /** Delete all selected loaded messages. */
    fun deleteSelected() {
        val sel = _state.value.selectedIds
        if (sel.isEmpty()) return
        // Only selected ids that match a loaded message are deleted. The selection is cleared
        // before the delete finishes, so a failure leaves nothing selected.
        val toDelete = _state.value.messages.filter { it.messageId in sel }
        _state.value = _state.value.copy(selectedIds = emptySet())
        viewModelScope.launch {
            runCatching { messaging.deleteMessages(toDelete) }
                .onFailure { _state.value = _state.value.copy(error = it.message ?: "Delete failed") }
        }
    }

    // ── View-once ───────────────────────────────────────────────────────────
    suspend fun openViewOnce(messageId: String): String? = messaging.openViewOnce(messageId)
    suspend fun markViewOnceConsumed(messageId: String, tempPath: String) =
        messaging.markViewOnceConsumed(messageId, tempPath)

    // ── In-app camera capture ──
    fun newCaptureFile(ext: String): java.io.File = attachmentIo.newCaptureFile(ext)
    fun contentUriFor(file: java.io.File): android.net.Uri = attachmentIo.contentUriFor(file)
    override fun contentUriForPath(path: String): android.net.Uri = attachmentIo.contentUriForPath(path)
    override suspend fun ensureLocalFile(messageId: String): String? =
        messaging.ensureLocalFile(messageId)

    private val audio = HostAudioPlayer()
    override fun openFile(name: String, path: String) =
        openExternally(messaging.context, contentUriForPath(path), mimeForName(name))
    override fun playAudio(path: String) = audio.play(path)
    override fun onCleared() = audio.release()

    /**
     * Runs [block] as a send. The check-and-set of `sending` is synchronous,
     * so a second tap while a send is in flight is ignored; `sending` is
     * cleared when [block] finishes, with the error message on failure.
     */
    private inline fun sendWith(crossinline block: suspend () -> Unit) {
        // Because the lambda is inlined, `return@sendWith` inside it ends only [block].
        // runCatching then sees success, which clears `sending` while keeping the error already
        // set.
        if (_state.value.sending) return
        _state.value = _state.value.copy(sending = true, error = null)
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { _state.value = _state.value.copy(sending = false) }
                .onFailure {
                    _state.value = _state.value.copy(
                        sending = false,
                        error = it.message ?: "Send failed",
                    )
                }
        }
    }

    // ── Voice recording ─────────────────────────────────────────────────────
    fun startRecording() {
        if (_state.value.recording || _state.value.sending) return
        // If the recorder fails to start, only an error is set and `recording` stays false.
        if (voiceRecorder.start()) {
            _state.value = _state.value.copy(recording = true, recordingStartMs = System.currentTimeMillis(), error = null)
        } else {
            _state.value = _state.value.copy(error = "Couldn't start recording")
        }
    }

    fun stopAndSendRecording() {
        if (!_state.value.recording) return
        val startedAt = _state.value.recordingStartMs
        // The flag is cleared before stopping, so a repeated stop call returns early instead of
        // stopping twice.
        _state.value = _state.value.copy(recording = false)
        // A null result is reported as too short and nothing is sent.
        val file = voiceRecorder.stop(startedAtMs = startedAt)
        if (file == null) {
            _state.value = _state.value.copy(error = "Recording too short")
            return
        }
        // sendWith drops a send while another is in flight, so if a send started during recording
        // is still going, this voice note is not sent and the user is told so.
        if (_state.value.sending) {
            _state.value = _state.value.copy(error = "Voice note not sent: another send was in progress")
            return
        }
        sendCapturedFile(file, kind = "voice", mime = voiceRecorder.mime)
    }

    fun cancelRecording() {
        if (!_state.value.recording) return
        // The recorder is cancelled and nothing is sent.
        voiceRecorder.cancel()
        _state.value = _state.value.copy(recording = false)
    }

    // ── Attachments ─────────────────────────────────────────────────────────
    /**
     * Send a picked URI as a single attachment, resolved via [AttachmentIo].
     *
     * [forcedKind] overrides the auto kind detection. Null leaves
     * [AttachmentIo.resolve] to infer it.
     */
    fun sendUri(uri: Uri, forcedKind: String? = null) {
        sendWith {
            val resolved = attachmentIo.resolve(uri, forcedKind)
            // An unreadable URI sets an error and is not sent. `sending` is still cleared by
            // sendWith.
            if (resolved == null) {
                _state.value = _state.value.copy(error = "Couldn't read attachment")
                return@sendWith
            }
            messaging.sendAttachment(
                conversationId = conversationId,
                bytes = resolved.bytes,
                filename = resolved.filename,
                ext = resolved.ext,
                mime = resolved.mime,
                kind = resolved.kind,
            )
        }
    }

    /**
     * Send every picked URI together as one message. Resolves each in order;
     * if any can't be read, nothing is sent.
     */
    fun sendUris(
        uris: List<Uri>,
        viewOnce: Boolean = false,
        viewDurationMs: Long? = null,
    ) {
        sendWith {
            val parts = uris.map { attachmentIo.resolve(it) }
            // This is all or nothing. A single unreadable URI aborts the whole message.
            if (parts.any { it == null }) {
                _state.value = _state.value.copy(error = "Couldn't read some media")
                return@sendWith
            }
            val resolved = parts.filterNotNull()
            val duration = effectiveDuration(
                kind = if (resolved.all { it.kind == "image" }) "image" else "file",
                viewOnce = viewOnce,
                viewDurationMs = viewDurationMs,
            )
            messaging.sendAttachments(
                conversationId = conversationId,
                items = resolved.map {
                    uk.co.beltebex.cipher.messaging.AttachmentItem(
                        bytes = it.bytes,
                        filename = it.filename,
                        ext = it.ext,
                        mime = it.mime,
                        kind = it.kind,
                    )
                },
                viewDurationMs = duration,
            )
        }
    }

    /**
     * Send a file already on disk (an in-app photo/video capture or a recorded
     * voice note).
     */
    fun sendCapturedFile(
        file: java.io.File,
        kind: String,
        mime: String,
        viewOnce: Boolean = false,
        viewDurationMs: Long? = null,
    ) {
        sendWith {
            val bytes = attachmentIo.readCaptureBytes(file)
            // Unreadable capture bytes set an error and nothing is sent.
            if (bytes == null) {
                _state.value = _state.value.copy(error = "Couldn't read captured media")
                return@sendWith
            }
            val duration = effectiveDuration(kind, viewOnce, viewDurationMs)
            messaging.sendAttachment(
                conversationId = conversationId,
                bytes = bytes,
                filename = file.name,
                ext = file.extension.lowercase(),
                mime = mime,
                kind = kind,
                viewDurationMs = duration,
            )
        }
    }

    /**
     * Conversation unlocked with its credential. Marks it unlocked and, unless
     * this is a duress session, restores previously wiped messages.
     */
    fun onUnlocked() {
        lockManager.unlockConversation(conversationId)
        // During a duress session, wiped messages stay wiped.
        if (!lockManager.duressSession.value) {
            viewModelScope.launch { wipeController.restore(scope) }
        }
    }

    // ── Unlock / duress ─────────────────────────────────────────────────────
    fun verifyUnlock(secret: String): VerifyResult = lockStore.verify(scope, secret)
    fun onDuress(result: VerifyResult.DuressSuccess) {
        // The wipe is started before the conversation is marked unlocked.
        wipeController.wipe(result.wipeScope, result.depth)
        lockManager.unlockConversationDuress(conversationId)
    }
    fun lockoutSecondsRemaining(): Long = lockStore.lockoutSecondsRemaining(scope)

    /** The view duration to send with an attachment: only a view-once
     *  `image` carries one, anything else is sent durable (null). */
    internal fun effectiveDuration(kind: String, viewOnce: Boolean, viewDurationMs: Long?): Long? =
        if (viewOnce && kind == "image") viewDurationMs else null

}
