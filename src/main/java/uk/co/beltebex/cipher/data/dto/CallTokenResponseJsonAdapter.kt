/*
 * Converts a CallTokenResponse to and from a JSON object whose token, url and room fields are all
 * strings, using one string adapter taken from the Moshi instance. Reading matches each key
 * against a prebuilt options table and skips keys it does not know. A null value or a missing key
 * throws an exception. Writing emits the three fields in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CallTokenResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CallTokenResponse>() {
    /**
     * selectName returns a key's index in this table, so 0, 1 and 2 mean token, url and room, and
     * -1 means no match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("token", "url", "room")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "token")

    override fun toString(): String = "GeneratedJsonAdapter(CallTokenResponse)"

    override fun fromJson(reader: JsonReader): CallTokenResponse {
        var token: String? = null
        var url: String? = null
        var room: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
                    "token", reader)

                1 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
                    reader)

                2 -> room = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("room",
                    "room", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that appears twice keeps its last value; a field still null here was absent from
        // the object.
        return CallTokenResponse(
            token = token ?: throw Util.missingProperty("token", "token", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader),
            room = room ?: throw Util.missingProperty("room", "room", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: CallTokenResponse?) {
        // A null value throws rather than writing JSON null, unless the adapter is wrapped with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("room")
        stringAdapter.toJson(writer, value.room)
        writer.endObject()
    }
}
