/*
 * Reads and writes RefreshRequest as a JSON object with a single refresh_token string, which is
 * required when reading.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RefreshRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RefreshRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("refresh_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "refresh_token")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("RefreshRequest").append(')') }

  override fun fromJson(reader: JsonReader): RefreshRequest {
    // Held as nullable only so that an absent key can be detected after the loop.
    var refresh_token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys are skipped with their values; a repeated refresh_token keeps the last value
      // read.
      when (reader.selectName(options)) {
        0 -> refresh_token = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("refresh_token", "refresh_token", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Throws when the object ended without refresh_token, since the constructor needs a non-null
    // string.
    return RefreshRequest(
        refresh_token = refresh_token ?: throw Util.missingProperty("refresh_token",
            "refresh_token", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: RefreshRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("refresh_token")
    stringAdapter.toJson(writer, value_.refresh_token)
    writer.endObject()
  }
}
