/*
 * Groups conversation summaries with folders; absent folders default to an empty list.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BootstrapResponse(
    val conversations: List<ConversationSummaryDto>,
    val folders: List<FolderDto> = emptyList(),
)
