package uk.co.beltebex.cipher.messaging

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** One resolved file to send: its bytes and what the message says about it. */
data class AttachmentItem(
    val bytes: ByteArray,
    val filename: String,
    val ext: String,
    val mime: String,
    val kind: String,
)

/**
 * Reads picked and captured files for sending, and hands local files to other apps through the
 * `.fileprovider` authority (paths in res/xml/attachment_paths.xml).
 */
@Singleton
class AttachmentIo @Inject constructor(@ApplicationContext private val context: Context) {

    fun contentUriFor(file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    fun contentUriForPath(path: String): Uri = contentUriFor(File(path))

    /** A fresh file under cacheDir/captures for the camera app to write into. */
    fun newCaptureFile(ext: String): File =
        File(File(context.cacheDir, "captures").apply { mkdirs() }, "capture_${System.currentTimeMillis()}.$ext")

    /** Null when the file is missing, empty or unreadable. */
    fun readCaptureBytes(file: File): ByteArray? =
        runCatching { file.readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** Reads [uri] whole; null when it can't be opened. [forcedKind] overrides the mime-based kind. */
    fun resolve(uri: Uri, forcedKind: String? = null): AttachmentItem? {
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            .getOrNull() ?: return null
        val name = displayName(uri)
        val mime = mimeOf(uri, name)
        return AttachmentItem(bytes, name, name.substringAfterLast('.', ""), mime, forcedKind ?: kindOf(mime))
    }

    /** Describes [uri] for streaming (nothing is read whole); throws when it can't be opened. */
    fun fromUri(uri: Uri, forcedKind: String? = null): OutgoingAttachment {
        val name = displayName(uri)
        val mime = mimeOf(uri, name)
        val size = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            ?: error("cannot open $uri")
        return OutgoingAttachment(forcedKind ?: kindOf(mime), uri, size, mime, name)
    }

    fun fromFile(file: File, kind: String, mime: String): OutgoingAttachment =
        OutgoingAttachment(kind, Uri.fromFile(file), file.length(), mime, file.name)

    private fun displayName(uri: Uri): String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"

    private fun mimeOf(uri: Uri, name: String): String =
        context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    private fun kindOf(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        else -> "file"
    }
}
