package uk.co.beltebex.cipher.messaging.call

import com.squareup.moshi.JsonClass

/** Payload of a call invitation. */
@JsonClass(generateAdapter = true)
data class CallInvitePayload(
    val call_id: String,
    val conversation_id: String,
    val key: String,
    val video: Boolean,
    /** Optional; absent decodes as null. */
    val caller_name: String? = null,
)
