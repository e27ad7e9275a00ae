/*
 * Calls markReadIfVisible each time the Boolean flow emits false. Emissions of true do nothing.
 */
package uk.co.beltebex.cipher.ui.messaging

import kotlinx.coroutines.flow.FlowCollector

private class VisibilityCollector(private val viewModel: ConversationDetailViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            viewModel.markReadIfVisible()
        }
    }
}
