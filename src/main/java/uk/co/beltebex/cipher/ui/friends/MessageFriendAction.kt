package uk.co.beltebex.cipher.ui.friends

import uk.co.beltebex.cipher.data.dto.PublicProfileDto

/** Opens a conversation with the given friend. */
internal class MessageFriendAction(
        private val viewModel: FriendsViewModel,
        private val friend: PublicProfileDto,
) : Function0<Unit> {

    /**
     * Passes only the friend's account_id, not the whole profile.
     */
    override fun invoke() {
        viewModel.message(friend.account_id)
    }
}
