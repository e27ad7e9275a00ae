/*
 * Draws a Material 3 top app bar titled "Conversations". It fills the actions slot by building an
 * AppBarActions from the same five constructor values and invoking it with that slot's RowScope
 * receiver.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// the top bar with the title and all the action buttons
class ConversationsTopAppBar(
	private val onOpenFriends: () -> Unit,
	private val onOpenArchived: () -> Unit,
	private val onOpenSettings: () -> Unit,
	private val state: State<ConversationsUiState>,
	private val newFolderOpen: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke() {
		TopAppBar(
			title = { Text("Conversations") },
			actions = { AppBarActions(onOpenFriends, onOpenArchived, onOpenSettings, state, newFolderOpen)(this) },
		)
	}
}
