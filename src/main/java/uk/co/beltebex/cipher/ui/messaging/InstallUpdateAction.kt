/*
 * Wraps ConversationsViewModel.installUpdate as a no-argument () -> Unit callback.
 */
package uk.co.beltebex.cipher.ui.messaging

class InstallUpdateAction(private val viewModel: ConversationsViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.installUpdate()
	}
}
