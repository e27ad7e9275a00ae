/*
 * Shows a Cancel button for one pending outgoing request; clicking it runs a cancel action built
 * from that view model and request.
 */
package uk.co.beltebex.cipher.ui.friends

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.beltebex.cipher.data.dto.FriendRequestDto

/** Text button shown next to a pending outgoing request. */
internal class PendingRequestActions(
        private val viewModel: FriendsViewModel,
        private val request: FriendRequestDto,
) {
    @Composable
    operator fun invoke() {
        // Recreated only when the view model or request changes.
        val onClick = remember(viewModel, request) { CancelRequestAction(viewModel, request) }
        TextButton(onClick) { Text("Cancel") }
    }
}
