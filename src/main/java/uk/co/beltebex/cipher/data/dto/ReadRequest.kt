/*
 * Request body holding a last-read sequence number, serialized by ReadRequestJsonAdapter.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReadRequest(
  val last_read_seq: Long,
)
