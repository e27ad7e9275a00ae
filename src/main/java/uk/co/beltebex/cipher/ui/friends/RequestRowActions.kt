/*
 * Draws accept and reject icon buttons for one friend request, each sending that request's
 * request_id to the matching FriendsViewModel method when tapped.
 */
package uk.co.beltebex.cipher.ui.friends

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import uk.co.beltebex.cipher.data.dto.FriendRequestDto

class RequestRowActions(
    private val viewModel: FriendsViewModel,
    private val request: FriendRequestDto,
) {
    /**
     * Emits two sibling buttons with no layout of its own, so the caller's enclosing layout, such
     * as a Row, decides how they are arranged.
     */
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                viewModel.accept(request.request_id)
            },
            content = {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Accept",
                )
            },
        )

        IconButton(
            onClick = {
                viewModel.reject(request.request_id)
            },
            content = {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Reject",
                )
            },
        )
    }
}
