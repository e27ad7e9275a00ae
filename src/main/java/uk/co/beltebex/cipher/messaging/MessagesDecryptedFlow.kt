/*
 * Wraps a source Flow so that each collected list of MessageEntity rows arrives as a list of
 * DecryptedMessage, converted by MessagesDecryptedFlowCollector.
 */
package uk.co.beltebex.cipher.messaging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.beltebex.cipher.data.local.MessageEntity

fun MessagingManager.messagesDecrypted(source: Flow<List<MessageEntity>>): Flow<List<DecryptedMessage>> =
    object : Flow<List<DecryptedMessage>> {
        // Nothing runs until this collect is called.
        override suspend fun collect(collector: FlowCollector<List<DecryptedMessage>>) {
            source.collect(
                MessagesDecryptedFlowCollector(collector, this@messagesDecrypted)
            )
        }
    }
