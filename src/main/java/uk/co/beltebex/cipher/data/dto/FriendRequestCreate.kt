/*
 * Holds two optional strings, code and account_id, each defaulting to null.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FriendRequestCreate(
  val code: String? = null,
  val account_id: String? = null
)
