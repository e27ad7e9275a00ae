/*
 * Converts DisappearingRequest to and from a JSON object with one key, ttl_seconds, read and
 * written through Moshi's nullable Int adapter. The field has no default, so no presence mask is
 * kept: a missing key and an explicit null both give null.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DisappearingRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DisappearingRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ttl_seconds")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "ttl_seconds")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("DisappearingRequest").append(')') }

  override fun fromJson(reader: JsonReader): DisappearingRequest {
    // Stays null unless the key appears. If the key is repeated, the last value wins.
    var ttl_seconds: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> ttl_seconds = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Other keys are skipped, so extra server fields do not fail the parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DisappearingRequest(
        ttl_seconds = ttl_seconds
    )
  }

  override fun toJson(writer: JsonWriter, value_: DisappearingRequest?) {
    // Writing a null request throws here; callers must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ttl_seconds")
    nullableIntAdapter.toJson(writer, value_.ttl_seconds)
    writer.endObject()
  }
}
