/*
 * Converts message payloads to and from UTF-8 bytes through one Moshi adapter built with the
 * instance. encode always emits JSON, and decode accepts either that JSON or plain text.
 */
package uk.co.beltebex.cipher.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PayloadCodec @Inject constructor(moshi: Moshi) {
    private val adapter = moshi.adapter(MessagePayload::class.java)

    fun encode(payload: MessagePayload): ByteArray = adapter.toJson(payload).toByteArray(Charsets.UTF_8)

    /**
     * Decode a decrypted conversation payload.
     * JSON objects with a "kind" field are parsed as [MessagePayload]; anything else, or JSON that
     * fails to parse, is treated as a raw text payload.
     */
    fun decode(bytes: ByteArray): MessagePayload {
        val s = String(bytes, Charsets.UTF_8)
        // This check is only a cheap filter, since text that merely starts with a brace and
        // mentions "kind" still reaches the parser. A thrown error or a null result falls through
        // to text.
        if (s.startsWith("{") && s.contains("\"kind\"")) {
            runCatching { adapter.fromJson(s) }.getOrNull()?.let { return it }
        }
        return MessagePayload.text(s)
    }
}
