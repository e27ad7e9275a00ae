/*
 * Request body naming a new group and its member account ids.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupCreateRequest(
    val name: String,
    val member_account_ids: List<String>,
)
