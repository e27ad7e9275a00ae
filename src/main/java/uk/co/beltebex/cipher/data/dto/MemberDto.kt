/*
 * Member record: account_id and role are required, while muted_until and friendship_status default
 * to null when absent.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MemberDto(
    val account_id: String,
    val display_name: String?,
    val role: String,
    val nickname: String?,
    val muted_until: String? = null,
    val friendship_status: String? = null,
)
