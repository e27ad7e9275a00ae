/*
 * Converts EnvelopeInDto to and from a JSON object with two required string keys,
 * recipient_device_id and ciphertext. A single non-null String adapter serves both fields.
 * fromJson throws as soon as either value is null, and after the object ends it throws if either
 * key is absent. toJson writes recipient_device_id first and then ciphertext.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EnvelopeInDtoJsonAdapter(moshi: Moshi) : JsonAdapter<EnvelopeInDto>() {
  /**
   * Index 0 maps to recipient_device_id and index 1 to ciphertext, matching the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("recipient_device_id", "ciphertext")

  /**
   * Although it is created under the recipient_device_id name, this adapter also reads and writes
   * ciphertext.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "recipient_device_id")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("EnvelopeInDto").append(')') }

  override fun fromJson(reader: JsonReader): EnvelopeInDto {
    var recipient_device_id: String? = null
    var ciphertext: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Either branch throws on an explicit null. Keys may arrive in any order, and a repeated
        // key keeps its last value.
        0 -> recipient_device_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recipient_device_id", "recipient_device_id", reader)
        1 -> ciphertext = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ciphertext", "ciphertext", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The arguments are checked in order, so when both keys are missing the error names
    // recipient_device_id.
    return EnvelopeInDto(
        recipient_device_id = recipient_device_id ?: throw Util.missingProperty("recipient_device_id", "recipient_device_id", reader),
        ciphertext = ciphertext ?: throw Util.missingProperty("ciphertext", "ciphertext", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: EnvelopeInDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("recipient_device_id")
    // Output order is fixed: recipient_device_id, then ciphertext.
    stringAdapter.toJson(writer, value_.recipient_device_id)
    writer.name("ciphertext")
    stringAdapter.toJson(writer, value_.ciphertext)
    writer.endObject()
  }
}
