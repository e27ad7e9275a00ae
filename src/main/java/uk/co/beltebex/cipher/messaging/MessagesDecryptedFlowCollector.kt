/*
 * Maps each emitted batch with manager.toDecrypted, keeping order and size, and emits one list
 * downstream for every upstream list, including empty ones.
 */
package uk.co.beltebex.cipher.messaging

import kotlinx.coroutines.flow.FlowCollector

import uk.co.beltebex.cipher.data.local.MessageEntity

internal class MessagesDecryptedFlowCollector(
    private val collector: FlowCollector<List<DecryptedMessage>>,
    private val manager: MessagingManager,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { manager.toDecrypted(it) })
    }
}
