/*
 * Request body listing account ids to add and remove; either list defaults to empty when absent.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MembersUpdateRequest(
    val add_account_ids: List<String> = emptyList(),
    val remove_account_ids: List<String> = emptyList(),
)
