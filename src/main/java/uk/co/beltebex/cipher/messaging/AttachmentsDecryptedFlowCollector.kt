/*
 * Passes upstream MessageEntity lists to a downstream collector, converting every row through the
 * manager's toDecrypted before forwarding the whole list.
 */
package uk.co.beltebex.cipher.messaging

import kotlinx.coroutines.flow.FlowCollector

import uk.co.beltebex.cipher.data.local.MessageEntity

internal class AttachmentsDecryptedFlowCollector(
    private val collector: FlowCollector<List<DecryptedMessage>>,
    private val manager: MessagingManager,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { manager.toDecrypted(it) })
    }
}
