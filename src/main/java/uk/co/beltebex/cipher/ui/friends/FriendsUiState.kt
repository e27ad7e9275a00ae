package uk.co.beltebex.cipher.ui.friends

import uk.co.beltebex.cipher.data.dto.FriendRequestDto
import uk.co.beltebex.cipher.data.dto.PublicProfileDto

/**
 * What the Friends screen shows. addTitle is the previewed name for the code in addInput;
 * startedConversationId is a one-shot signal that the screen consumes after opening the chat.
 */
data class FriendsUiState(
    val loading: Boolean = true,
    val incoming: List<FriendRequestDto> = emptyList(),
    val outgoing: List<FriendRequestDto> = emptyList(),
    val friends: List<PublicProfileDto> = emptyList(),
    val addInput: String = "",
    val addTitle: String? = null,
    val addError: String? = null,
    val pendingMessage: String? = null,
    val busy: Boolean = false,
    val startedConversationId: String? = null,
)
