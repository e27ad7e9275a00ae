/*
 * Stores each emitted message list in the view model's state, then calls markReadIfVisible, so
 * that call runs after the new list is in state.
 */
package uk.co.beltebex.cipher.ui.messaging

import kotlinx.coroutines.flow.FlowCollector
import uk.co.beltebex.cipher.messaging.DecryptedMessage

private class MessagesCollector(private val model: ConversationDetailViewModel) : FlowCollector<List<DecryptedMessage>> {
    override suspend fun emit(list: List<DecryptedMessage>) {
        model._state.value = model._state.value.copy(messages = list)
        model.markReadIfVisible()
    }
}
