/*
 * Lazily adapts a Flow of MessageEntity lists into a Flow of DecryptedMessage lists.
 */
package uk.co.beltebex.cipher.messaging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.beltebex.cipher.data.local.MessageEntity

fun MessagingManager.attachmentsDecrypted(source: Flow<List<MessageEntity>>): Flow<List<DecryptedMessage>> =
    object : Flow<List<DecryptedMessage>> {
        override suspend fun collect(collector: FlowCollector<List<DecryptedMessage>>) {
            // Each collect call starts a new collection of source, so the upstream runs once per
            // downstream collector.
            source.collect(
                AttachmentsDecryptedFlowCollector(collector, this@attachmentsDecrypted)
            )
        }
    }
