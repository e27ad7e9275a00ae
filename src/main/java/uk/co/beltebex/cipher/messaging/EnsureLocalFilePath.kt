package uk.co.beltebex.cipher.messaging

import uk.co.beltebex.cipher.data.local.MessageEntity
import uk.co.beltebex.cipher.messaging.crypto.SignalCodec

/**
 * Download + decrypt an opaque blob into the attachment's plaintext copy file
 * and return its path.
 */
internal suspend fun MessagingManager.ensureLocalFilePath(
    row: MessageEntity,
    attachmentId: String,
    keyB64: String,
    ivB64: String,
): String {
    val url = attachmentUrl(row.conversationId, attachmentId)
    val aes = SignalCodec.decode(keyB64)
    val iv = SignalCodec.decode(ivB64)
    // With no file name on the row, the attachment id is used as the file name of the plaintext
    // copy.
    val dest = plaintextCopyFile(attachmentId, row.fileName ?: attachmentId)
    return decryptToFile(url, aes, iv, dest)
}
