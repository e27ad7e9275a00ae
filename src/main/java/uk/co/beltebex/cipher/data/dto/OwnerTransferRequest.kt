/*
 * Moshi request body carrying one account_id string as its only field.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OwnerTransferRequest(val account_id: String)
