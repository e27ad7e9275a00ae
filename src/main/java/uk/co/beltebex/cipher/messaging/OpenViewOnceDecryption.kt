/*
 * Decrypts one attachment, fetched from attachmentUrl for the row's conversation, into the
 * caller-chosen dest file after decoding the key and IV with SignalCodec, and returns
 * decryptToFile's result.
 */
package uk.co.beltebex.cipher.messaging

import java.io.File

import uk.co.beltebex.cipher.data.local.MessageEntity
import uk.co.beltebex.cipher.messaging.crypto.SignalCodec

internal suspend fun MessagingManager.openViewOnceDecryption(
    row: MessageEntity,
    attachmentId: String,
    keyB64: String,
    ivB64: String,
    dest: File,
): String {
    val url = attachmentUrl(row.conversationId, attachmentId)
    return decryptToFile(url, SignalCodec.decode(keyB64), SignalCodec.decode(ivB64), dest)
}
