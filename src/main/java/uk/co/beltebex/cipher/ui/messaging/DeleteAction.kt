package uk.co.beltebex.cipher.ui.messaging

/**
 * Forwards straight to viewModel.delete; no confirmation step happens in this class.
 */
class DeleteAction(private val viewModel: ConversationsViewModel) : (String) -> Unit {
	override fun invoke(name: String) {
		viewModel.delete(name)
	}
}
