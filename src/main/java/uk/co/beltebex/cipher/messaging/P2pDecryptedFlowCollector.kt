/*
 * Converts each upstream batch row by row with manager.toDecrypted and emits the result; an
 * exception on any row ends the collection.
 */
package uk.co.beltebex.cipher.messaging

import kotlinx.coroutines.flow.FlowCollector

import uk.co.beltebex.cipher.data.local.MessageEntity

internal class P2pDecryptedFlowCollector(
    private val collector: FlowCollector<List<DecryptedMessage>>,
    private val manager: MessagingManager,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { manager.toDecrypted(it) })
    }
}
