/*
 * Converts ConversationRenameRequest to and from a JSON object holding one required string,
 * "name"; any other keys are skipped when reading.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConversationRenameRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConversationRenameRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("ConversationRenameRequest").append(')') }

  /**
   * An absent "name" throws missingProperty once the object closes, while "name": null throws
   * unexpectedNull as soon as it is read; if the key repeats, the last value is kept.
   */
  override fun fromJson(reader: JsonReader): ConversationRenameRequest {
    var name: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ConversationRenameRequest(
      name = name ?: throw Util.missingProperty("name", "name", reader)
    )
  }

  /**
   * Writes exactly one "name" key; a null request is rejected instead of being written as JSON
   * null.
   */
  override fun toJson(writer: JsonWriter, value_: ConversationRenameRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
