/*
 * Inserts a MediaStore image row, streams the source file into it and reports the outcome as a
 * Boolean. On Android 10 and later the row goes under Pictures/Cipher and stays pending until the
 * copy ends; a failed copy deletes the row.
 */
package uk.co.beltebex.cipher.messaging

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Copies an image file into the public Pictures/Cipher gallery. */
object MediaStoreSaver {
    /** True on success. */
    fun saveImage(context: Context, src: File, name: String, mime: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Cipher")
                // A pending entry stays hidden from other apps while its bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val copied = runCatching {
            // A null output stream counts as a failed copy, and so does any exception from opening
            // or copying.
            resolver.openOutputStream(uri)?.use { out -> src.inputStream().use { input -> input.copyTo(out) } } != null
        }.getOrDefault(false)
        if (!copied) {
            // Drops the unfilled row so no broken entry is left behind.
            resolver.delete(uri, null, null)
            return false
        }
        // Publish the entry once its bytes are complete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        return true
    }
}
