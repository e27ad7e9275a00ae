package uk.co.beltebex.cipher.ui.messaging

// watches for conversation changes and refreshes
class ConversationsChangedWatcher(private val viewModel: ConversationsViewModel) {
	/**
	 * Suspends until conversationsChanged completes; cancel the calling coroutine to stop
	 * watching.
	 */
	suspend fun run() {
		viewModel.conversationsChanged.collect(RefreshCollector(viewModel))
	}
}
