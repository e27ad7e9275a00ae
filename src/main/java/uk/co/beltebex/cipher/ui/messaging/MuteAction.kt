package uk.co.beltebex.cipher.ui.messaging

/**
 * Passes id and duration unchanged; a null duration is forwarded as null.
 */
class MuteAction(private val viewModel: ConversationsViewModel) : (String, Long?) -> Unit {
	override fun invoke(id: String, durationSeconds: Long?) {
		viewModel.mute(id, durationSeconds)
	}
}
