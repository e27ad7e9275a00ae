/*
 * Profile of an account, with required account_id and friendship_status strings and optional
 * display_name and avatar_url.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PublicProfileDto(
    val account_id: String,
    val display_name: String? = null,
    val avatar_url: String? = null,
    val friendship_status: String,
)
