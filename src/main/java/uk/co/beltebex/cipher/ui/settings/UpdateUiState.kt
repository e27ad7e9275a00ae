/*
 * Read-only state of an update check and download, from the current version through progress to
 * the downloaded file.
 */
package uk.co.beltebex.cipher.ui.settings

import java.io.File

import uk.co.beltebex.cipher.update.UpdateInfo

data class UpdateUiState(
    val currentVersion: String = "",
    val checking: Boolean = false,
    val available: UpdateInfo? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val readyFile: File? = null,
    val upToDate: Boolean = false,
    val error: String? = null,
)
