package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

/**
 * One page of envelopes for this device. next_cursor is null (or absent) on the last page.
 */
@JsonClass(generateAdapter = true)
data class MessagesResponse(
    val messages: List<FetchedMessageDto>,
    val next_cursor: Long?,
)
