/*
 * Wraps ConversationsViewModel.dismissUpdateBanner as a no-argument () -> Unit callback.
 */
package uk.co.beltebex.cipher.ui.messaging

class DismissUpdateBannerAction(private val viewModel: ConversationsViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.dismissUpdateBanner()
	}
}
