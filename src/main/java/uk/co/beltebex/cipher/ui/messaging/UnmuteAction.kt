package uk.co.beltebex.cipher.ui.messaging

/**
 * Forwards the conversation id unchanged to viewModel.unmute as a callback.
 */
class UnmuteAction(private val viewModel: ConversationsViewModel) : (String) -> Unit {
	override fun invoke(id: String) {
		viewModel.unmute(id)
	}
}
