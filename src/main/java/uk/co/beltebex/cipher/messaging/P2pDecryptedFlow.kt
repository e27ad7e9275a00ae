/*
 * Exposes a cold Flow that, when collected, feeds source through P2pDecryptedFlowCollector so each
 * MessageEntity list is re-emitted as a DecryptedMessage list.
 */
package uk.co.beltebex.cipher.messaging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.beltebex.cipher.data.local.MessageEntity

fun MessagingManager.p2pMessagesDecrypted(source: Flow<List<MessageEntity>>): Flow<List<DecryptedMessage>> =
    object : Flow<List<DecryptedMessage>> {
        override suspend fun collect(collector: FlowCollector<List<DecryptedMessage>>) {
            // Errors and cancellation from source propagate unchanged.
            source.collect(
                P2pDecryptedFlowCollector(collector, this@p2pMessagesDecrypted)
            )
        }
    }
