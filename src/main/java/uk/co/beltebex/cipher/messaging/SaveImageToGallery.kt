/*
 * Hands a local file to MediaStoreSaver, defaulting the name to cipher_<messageId>.jpg and the
 * type to image/jpeg when the row's values are null.
 */
package uk.co.beltebex.cipher.messaging

import java.io.File

import uk.co.beltebex.cipher.data.local.MessageEntity

fun MessagingManager.saveImageToGallery(
    path: String,
    row: MessageEntity,
    messageId: String,
): Boolean {
    val src = File(path)
    val name = row.fileName ?: "cipher_${messageId}.jpg"
    val mime = row.mime ?: "image/jpeg"
    return MediaStoreSaver.saveImage(context, src, name, mime)
}
