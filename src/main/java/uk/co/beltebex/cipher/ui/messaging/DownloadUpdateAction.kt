/*
 * Wraps ConversationsViewModel.downloadUpdate as a no-argument () -> Unit callback.
 */
package uk.co.beltebex.cipher.ui.messaging

class DownloadUpdateAction(private val viewModel: ConversationsViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.downloadUpdate()
	}
}
