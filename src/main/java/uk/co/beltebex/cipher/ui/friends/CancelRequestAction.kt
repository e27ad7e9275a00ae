/*
 * A no-argument function object that cancels one friend request by passing its request_id to the
 * view model's cancel.
 */
package uk.co.beltebex.cipher.ui.friends

import uk.co.beltebex.cipher.data.dto.FriendRequestDto

class CancelRequestAction(
    private val viewModel: FriendsViewModel,
    private val request: FriendRequestDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel(request.request_id)
    }
}
