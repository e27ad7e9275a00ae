package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri

/** What the attachment composables need from the view model that hosts them. */
interface AttachmentHost {
    /**
     * Nullable result, so callers must handle having no local path.
     */
    suspend fun ensureLocalFile(messageId: String): String?
    suspend fun saveImageToGallery(messageId: String): Boolean
    fun contentUriForPath(path: String): Uri
}
