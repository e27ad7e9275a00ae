/*
 * Converts SendResponse to and from a JSON object whose three keys are all required. fromJson
 * collects the values in any order into nullable locals, skips unknown keys and builds the object
 * only after the closing brace. A missing key therefore fails with missingProperty, while an
 * explicit null fails earlier with unexpectedNull. toJson writes the keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SendResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SendResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("message_id", "seq",
            "created_at")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "message_id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "seq")

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("SendResponse").append(')') }

    override fun fromJson(reader: JsonReader): SendResponse {
        var message_id: String? = null
        // Boxed Long, so that null can mean the key has not been seen yet.
        var seq: Long? = null
        var created_at: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
                }
                0 -> {
                  message_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message_id",
                          "message_id", reader)
                }
                1 -> {
                  // A JSON null for seq throws rather than becoming zero; if a key repeats, the
                  // later value replaces the earlier one.
                  seq = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seq", "seq", reader)
                }
                2 -> {
                  created_at = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at",
                          "created_at", reader)
                }
            }
        }
        reader.endObject()
        // The checks run in parameter order, so when several keys are missing the error names
        // message_id first.
        return SendResponse(
            message_id = message_id ?: throw Util.missingProperty("message_id", "message_id",
                    reader),
            seq = seq ?: throw Util.missingProperty("seq", "seq", reader),
            created_at = created_at ?: throw Util.missingProperty("created_at", "created_at", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SendResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message_id")
        stringAdapter.toJson(writer, value_.message_id)
        writer.name("seq")
        longAdapter.toJson(writer, value_.seq)
        writer.name("created_at")
        stringAdapter.toJson(writer, value_.created_at)
        writer.endObject()
    }
}
