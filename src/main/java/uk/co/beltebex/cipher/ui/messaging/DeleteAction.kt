/*
 * Wraps ConversationsViewModel.delete as a (String) -> Unit callback, passing the id unchanged.
 */
package uk.co.beltebex.cipher.ui.messaging

class DeleteAction(private val viewModel: ConversationsViewModel) : (String) -> Unit {
	override fun invoke(id: String) {
		viewModel.delete(id)
	}
}
