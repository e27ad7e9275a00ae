/*
 * One immutable value for the conversations screen: loading flag, chat and folder lists,
 * friend-request count, optional error and app-update progress; the defaults describe a load still
 * in progress with nothing shown yet.
 */
package uk.co.beltebex.cipher.ui.messaging

import java.io.File
import uk.co.beltebex.cipher.data.dto.ConversationSummaryDto
import uk.co.beltebex.cipher.data.dto.FolderDto
import uk.co.beltebex.cipher.update.UpdateInfo

data class ConversationsUiState(
    val isLoading: Boolean = true,
    val conversations: List<ConversationSummaryDto> = emptyList(),
    val folders: List<FolderDto> = emptyList(),
    val pendingFriendRequests: Int = 0,
    val error: String? = null,
    val updateAvailable: UpdateInfo? = null,
    val updateDownloading: Boolean = false,
    val updateProgress: Float = 0f,
    val updateReadyFile: File? = null,
)
