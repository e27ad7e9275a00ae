/*
 * States of an update download, from idle through fractional progress to a ready file or failure.
 */
package uk.co.beltebex.cipher.update

import java.io.File

sealed interface UpdateDownloadState {
    data object Idle : UpdateDownloadState
    data class Downloading(val progress: Float) : UpdateDownloadState
    data class Ready(val file: File) : UpdateDownloadState
    data object Failed : UpdateDownloadState
}
