package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// draws the actual number inside the badge
class PendingBadgeText(private val pending: Int) {
	@Composable
	operator fun invoke(scope: RowScope) {
		// Counts above 99 are capped: 150 shows "99+", 99 shows "99".
		Text(if (pending > 99) "99+" else pending.toString())
	}
}
