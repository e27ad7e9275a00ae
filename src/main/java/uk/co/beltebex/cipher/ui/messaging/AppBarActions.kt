/*
 * Renders the four top-bar icon buttons in a fixed order: friends, new folder, archived, settings.
 * Three buttons hand their clicks straight to the injected callbacks. The new-folder button only
 * sets the shared newFolderOpen flag to true, so whatever reads that state must open the folder UI
 * and reset the flag.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// the icons shown on the right side of the top app bar
class AppBarActions(
	private val onOpenFriends: () -> Unit,
	private val onOpenArchived: () -> Unit,
	private val onOpenSettings: () -> Unit,
	private val state: State<ConversationsUiState>,
	private val newFolderOpen: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke(scope: RowScope) {
		IconButton(
			onClick = onOpenFriends,
		) {
			// The friends button's icon and pending-request badge come from FriendsBadgeContent,
			// which reads the shared UI state.
			FriendsBadgeContent(state).invoke()
		}
		IconButton(
			onClick = {
				newFolderOpen.value = true
			},
		) {
			Icon(Icons.Filled.CreateNewFolder, contentDescription = "New folder")
		}
		IconButton(
			onClick = onOpenArchived,
		) {
			Icon(Icons.Filled.Archive, contentDescription = "Archived")
		}
		IconButton(
			onClick = onOpenSettings,
		) {
			Icon(Icons.Filled.Settings, contentDescription = "Settings")
		}
	}
}
