/*
 * Holds one conversation entry's JSON properties; the annotation asks Moshi for an adapter, and
 * properties with defaults may be absent from the input.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConversationSummaryDto(
    val id: String,
    val type: String,
    val name: String?,
    val unread: Int,
    val last_seq: Long,
    val other_display_name: String? = null,
    val avatar_url: String? = null,
    val last_message_at: String? = null,
    val notify_muted: Boolean = false,
    val notify_muted_until: String? = null,
    val archived: Boolean = false,
    val folder_id: String? = null,
)
