package uk.co.beltebex.cipher.ui.messaging

/**
 * Passes name and duration unchanged; a null duration is forwarded as null.
 */
class MuteAction(private val viewModel: ConversationsViewModel) : (String, Long?) -> Unit {
	override fun invoke(name: String, duration: Long?) {
		viewModel.mute(name, duration)
	}
}
