package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri

import java.io.File

/** Describes what the user is about to send: picked media or a fresh capture. */
sealed interface PendingSend {
    /**
     * A picked batch may hold several URIs; a capture is one file.
     */
    data class Media(val uris: List<Uri>) : PendingSend
    data class Capture(val file: File, val kind: String, val mime: String) : PendingSend
}
