package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable

// badge that shows how many requests are waiting
class PendingBadge(private val pending: Int) {
	@Composable
	operator fun invoke(scope: BoxScope) {
		// Zero or negative counts draw no badge, leaving the badge slot empty.
		if (pending > 0) {
			Badge(
				content = { PendingBadgeText(pending)(this) },
			)
		}
	}
}
