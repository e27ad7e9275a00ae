/*
 * Leave request whose optional field names a new owner account.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LeaveRequest(
    val new_owner_account_id: String? = null,
)
