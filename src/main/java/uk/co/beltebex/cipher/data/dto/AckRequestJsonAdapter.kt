/*
 * Converts AckRequest to and from a JSON object with one required envelope_ids string array,
 * skipping any other keys on read.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class AckRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AckRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("envelope_ids")

  /**
   * Built from a parameterized List<String> type so Moshi also picks an adapter for the elements.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "envelope_ids")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AckRequest").append(')') }

  override fun fromJson(reader: JsonReader): AckRequest {
    var envelope_ids: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null array fails here rather than becoming empty; a repeated key keeps the
          // last value.
          envelope_ids = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("envelope_ids", "envelope_ids", reader)
        }
      }
    }
    reader.endObject()
    // There is no default, so the plain constructor is used and a body without envelope_ids fails
    // with missingProperty.
    return AckRequest(
      envelope_ids = envelope_ids ?: throw Util.missingProperty("envelope_ids", "envelope_ids",
          reader),
    )
  }

  override fun toJson(writer: JsonWriter, value_: AckRequest?) {
    // Null values are rejected; callers wanting null output must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("envelope_ids")
    listOfStringAdapter.toJson(writer, value_.envelope_ids)
    writer.endObject()
  }
}
