/*
 * Converts SilenceRequest to and from a JSON object in which account_id is required and until is
 * optional. fromJson reads the keys in any order, skips unknown ones and checks for account_id
 * only after the object is closed. toJson writes both keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SilenceRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SilenceRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("account_id", "until")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "account_id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "until")

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("SilenceRequest").append(')') }

    override fun fromJson(reader: JsonReader): SilenceRequest {
        var account_id: String? = null
        var until: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
                }
                0 -> {
                  // An explicit null account_id throws here, while a missing key is caught later
                  // by missingProperty.
                  account_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account_id",
                          "account_id", reader)
                }
                // until accepts an explicit null, and it also stays null when the key is absent.
                1 -> until = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return SilenceRequest(
            account_id = account_id ?: throw Util.missingProperty("account_id", "account_id",
                    reader),
            until = until
        )
    }

    override fun toJson(writer: JsonWriter, value_: SilenceRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("account_id")
        stringAdapter.toJson(writer, value_.account_id)
        writer.name("until")
        // As with any nullable value, a null until is only emitted if the writer serializes nulls.
        nullableStringAdapter.toJson(writer, value_.until)
        writer.endObject()
    }
}
