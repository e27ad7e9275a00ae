/*
 * Holds a friend request: three required strings and a nested PublicProfileDto account.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FriendRequestDto(
  val request_id: String,
  val direction: String,
  val created_at: String,
  val account: PublicProfileDto
)
