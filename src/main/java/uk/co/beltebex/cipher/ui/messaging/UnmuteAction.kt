package uk.co.beltebex.cipher.ui.messaging

/**
 * Forwards the conversation name unchanged to viewModel.unmute as a callback.
 */
class UnmuteAction(private val viewModel: ConversationsViewModel) : (String) -> Unit {
	override fun invoke(name: String) {
		viewModel.unmute(name)
	}
}
