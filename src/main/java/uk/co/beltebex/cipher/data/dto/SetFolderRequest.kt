/*
 * Data class holding one nullable folder_id, converted by SetFolderRequestJsonAdapter.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SetFolderRequest(val folder_id: String?)
