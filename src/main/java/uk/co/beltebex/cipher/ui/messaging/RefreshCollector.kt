package uk.co.beltebex.cipher.ui.messaging

import kotlinx.coroutines.flow.FlowCollector

// a flow collector that just tells the view model to refresh
class RefreshCollector(private val viewModel: ConversationsViewModel) : FlowCollector<Unit> {
	/**
	 * Every emission triggers viewModel.refresh(true); the Unit value carries no data.
	 */
	override suspend fun emit(value: Unit) {
		viewModel.refresh(true)
	}
}
