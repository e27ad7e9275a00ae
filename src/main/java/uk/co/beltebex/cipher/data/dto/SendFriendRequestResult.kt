/*
 * Pairs a status string with a nested PublicProfileDto account.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class SendFriendRequestResult(
  public val status: String,
  public val account: PublicProfileDto,
)
