/*
 * Admin grant and revoke lists; either may be omitted, defaulting to empty.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdminsUpdateRequest(
    val grant_account_ids: List<String> = emptyList(),
    val revoke_account_ids: List<String> = emptyList(),
)
