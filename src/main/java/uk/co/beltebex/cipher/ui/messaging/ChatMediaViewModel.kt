/*
 * Exposes one conversation's attachments as a StateFlow split by kind, and answers the shared
 * attachment composables by forwarding to the messaging manager and attachment IO. Upstream
 * collection stops five seconds after the last collector leaves. One HostAudioPlayer plays audio
 * and is released in onCleared.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import uk.co.beltebex.cipher.messaging.AttachmentIo
import uk.co.beltebex.cipher.messaging.MessagingManager

/**
 * All of [conversationId]'s attachments, grouped by kind. It implements [AttachmentHost]
 * so the shared attachment composables work here.
 */
@HiltViewModel
class ChatMediaViewModel @Inject constructor(
    private val messaging: MessagingManager,
    private val attachmentIo: AttachmentIo,
    savedStateHandle: SavedStateHandle,
) : ViewModel(), AttachmentHost {

    /**
     * checkNotNull throws if the navigation argument is missing, so construction fails rather than
     * observing a null id.
     */
    private val conversationId: String = checkNotNull(savedStateHandle["conversationId"])

    /**
     * Each emission rebuilds all three lists; rows of any other kind appear in none. Collectors
     * see empty lists until the first emission.
     */
    val state: StateFlow<ChatMediaState> = messaging.observeAttachments(conversationId)
        .map { rows ->
            ChatMediaState(
                media = rows.filter { it.kind == "image" || it.kind == "video" },
                files = rows.filter { it.kind == "file" },
                voice = rows.filter { it.kind == "voice" },
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), ChatMediaState())

    // AttachmentHost — forward to the messaging manager.
    override suspend fun ensureLocalFile(messageId: String): String? = messaging.ensureLocalFile(messageId)
    override suspend fun saveImageToGallery(messageId: String): Boolean = messaging.saveImageToGallery(messageId)
    override fun contentUriForPath(path: String): Uri = attachmentIo.contentUriForPath(path)

    private val audio = HostAudioPlayer()
    /**
     * The name only picks the MIME type; the path becomes a content URI.
     */
    override fun openFile(name: String, path: String) =
        openExternally(messaging.context, contentUriForPath(path), mimeForName(name))
    override fun playAudio(path: String) = audio.play(path)
    override fun onCleared() = audio.release()
}
