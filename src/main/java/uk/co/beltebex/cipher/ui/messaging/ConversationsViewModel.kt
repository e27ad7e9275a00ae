/*
 * Drives the conversations list screen by holding loaded chats, folders and the pending friend
 * request count, and merging them with update banner state into the single state flow the UI
 * reads. The refresh method fills the list data from the repository's bootstrap and nav summary.
 * Each conversation or folder action goes through act, which awaits the repository call and then
 * refreshes. Banner state comes from an update check and from collecting download progress at
 * creation, and the download, install and dismiss calls read and change it. While a duress session
 * is active, the exposed state hides the lists and the friend request count.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.security.LockManager
import uk.co.beltebex.cipher.security.LockStore
import uk.co.beltebex.cipher.update.UpdateDownloadState
import uk.co.beltebex.cipher.update.UpdateInfo
import uk.co.beltebex.cipher.update.UpdateManager

@HiltViewModel
class ConversationsViewModel @Inject constructor(
    private val repository: CipherRepository,
    private val updateManager: UpdateManager,
    messaging: MessagingManager,
    lockStore: LockStore,
    lockManager: LockManager,
) : ViewModel() {

    /**
     * Banner-only data kept apart from the list data, so a refresh that rebuilds the list state
     * does not wipe update progress.
     */
    data class UpdateBanner(
        val available: UpdateInfo? = null,
        val downloading: Boolean = false,
        val progress: Float = 0f,
        val readyFile: File? = null,
    )

    private val _state = MutableStateFlow(ConversationsUiState())
    private val _update = MutableStateFlow(UpdateBanner())

    val conversationsChanged: SharedFlow<Unit> = messaging.conversationsChanged

    /**
     * Update fields are copied onto the base state after the duress masking, so the banner still
     * shows during duress. WhileSubscribed(5_000) keeps the upstream running for 5 seconds after
     * the last collector leaves.
     */
    val state: StateFlow<ConversationsUiState> =
        combine(_state, lockManager.duressSession, _update) { state, isDuress, u ->
            val base = if (isDuress) {
                // Show nothing on the chats list while duress is active.
                state.copy(conversations = emptyList(), folders = emptyList(), pendingFriendRequests = 0)
            } else {
                state
            }
            base.copy(
                updateAvailable = u.available,
                updateDownloading = u.downloading,
                updateProgress = u.progress,
                updateReadyFile = u.readyFile,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConversationsUiState())

    /**
     * Initializers run in declaration order, so _update is already set when these launches touch
     * it.
     */
    init {
        checkForUpdate()
        observeUpdateDownload()
    }

    /**
     * credentialsVersion only triggers a re-filter, and each id is re-checked with
     * isConversationLocked. LinkedHashSet keeps the store's order.
     */
    val lockedConversations: StateFlow<Set<String>> = combine(
        lockStore.lockedConversations,
        lockStore.credentialsVersion,
    ) { ids, _ ->
        ids.filterTo(LinkedHashSet()) { lockStore.isConversationLocked(it) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    private fun checkForUpdate() {
        viewModelScope.launch {
            // A failed check is swallowed and leaves the banner as it was.
            runCatching { updateManager.check() }.onSuccess { info ->
                // Hide the banner when there is no update or the user dismissed this version.
                val show = info != null && !updateManager.isBannerDismissed(info.versionCode)
                _update.value = _update.value.copy(available = if (show) info else null)
            }
        }
    }

    private fun observeUpdateDownload() {
        viewModelScope.launch {
            // Each emission copies the current banner. Idle and Failed only clear the downloading
            // flag and keep the last progress and file.
            updateManager.observeDownload().collect { s ->
                _update.value = when (s) {
                    is UpdateDownloadState.Idle -> _update.value.copy(downloading = false)
                    is UpdateDownloadState.Downloading ->
                        _update.value.copy(downloading = true, progress = s.progress)
                    is UpdateDownloadState.Ready ->
                        _update.value.copy(downloading = false, progress = 1f, readyFile = s.file)
                    is UpdateDownloadState.Failed ->
                        _update.value.copy(downloading = false)
                }
            }
        }
    }

    /**
     * Does nothing without an available update or while a download is running. The flag is set
     * before enqueueing, so a quick second tap returns early.
     */
    fun downloadUpdate() {
        val info = _update.value.available ?: return
        if (_update.value.downloading) return
        _update.value = _update.value.copy(downloading = true, progress = 0f, readyFile = null)
        updateManager.enqueueDownload(info)
    }

    /**
     * Does nothing until a download has reported Ready with a file.
     */
    fun installUpdate() {
        val file = _update.value.readyFile ?: return
        updateManager.install(file)
        updateManager.clearDownload()
    }

    /**
     * The dismissal is stored by version code, and checkForUpdate hides that version from then on.
     */
    fun dismissUpdateBanner() {
        val info = _update.value.available ?: return
        updateManager.dismissBanner(info.versionCode)
        _update.value = _update.value.copy(available = null)
    }

    /**
     * A silent refresh shows no spinner and keeps the old state on failure. A normal refresh sets
     * isLoading and clears any error first.
     */
    fun refresh(silent: Boolean = false) {
        if (!silent) {
            _state.value = _state.value.copy(isLoading = true, error = null)
        }
        viewModelScope.launch {
            repository.bootstrap().fold(
                onSuccess = { b ->
                    val nav = repository.navSummary().getOrNull()
                    val pending = nav?.pending_friend_requests
                        ?: _state.value.pendingFriendRequests
                    _state.value = ConversationsUiState(
                        isLoading = false,
                        conversations = b.conversations,
                        folders = b.folders,
                        pendingFriendRequests = pending,
                    )
                },
                onFailure = {
                    if (!silent) {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            error = it.message ?: "Failed to load",
                        )
                    }
                },
            )
        }
    }

    fun mute(id: String, durationSeconds: Long?) = act { repository.setMuted(id, true, durationSeconds) }
    fun unmute(id: String) = act { repository.setMuted(id, false) }
    fun archive(id: String) = act { repository.setArchived(id, true) }
    fun unarchive(id: String) = act { repository.setArchived(id, false) }
    fun delete(id: String) = act { repository.deleteConversation(id) }

    /**
     * map {} turns the created-folder Result into the Result<Unit> that act expects.
     */
    fun createFolder(name: String) = act { repository.createFolder(name).map { } }
    fun renameFolder(id: String, name: String) = act { repository.renameFolder(id, name) }
    fun deleteFolder(id: String) = act { repository.deleteFolder(id) }

    fun moveToFolder(conversationId: String, folderId: String?) =
        act { repository.setConversationFolder(conversationId, folderId) }

    /**
     * The move runs only if creation succeeded, using the new folder's id. The list is refreshed
     * either way.
     */
    fun createFolderAndMove(conversationId: String, name: String) {
        viewModelScope.launch {
            val created = repository.createFolder(name)
            if (created.isSuccess) {
                repository.setConversationFolder(conversationId, created.getOrThrow().id)
            }
            refresh()
        }
    }

    /**
     * The action's Result is discarded, and the non-silent refresh afterwards reports any load
     * error.
     */
    private fun act(block: suspend () -> Result<Unit>) {
        viewModelScope.launch {
            block()
            refresh()
        }
    }
}
