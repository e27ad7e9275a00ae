/*
 * Holds one conversation as parsed from JSON, with snake_case property names that serve as the
 * JSON keys.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

/**
 * A property with a default takes that value when its key is absent from the JSON.
 */
@JsonClass(generateAdapter = true)
data class ConversationDto(
    val id: String,
    val type: String,
    val name: String?,
    val members: List<MemberDto>,
    val disappearing_ttl: Int?,
    val pin_policy: String,
    val created_at: String,
    val owner_account_id: String? = null,
    val notify_muted: Boolean = false,
    val notify_muted_until: String? = null,
    val muted_until: String? = null,
    val archived: Boolean = false,
    val has_wallpaper: Boolean = false,
    val has_avatar: Boolean = false,
    val avatar_url: String? = null,
)
