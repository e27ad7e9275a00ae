/*
 * Draws the people icon, adding the pending friend-request count to its accessibility description
 * when that count is positive.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// the friends people icon in the top bar
class FriendsIcon(private val pending: Int) {
	@Composable
	operator fun invoke(scope: BoxScope) {
		Icon(
			imageVector = Icons.Filled.People,
			contentDescription =
				if (pending > 0) {
					"Friends ($pending pending requests)"
				} else {
					"Friends"
				},
		)
	}
}
