/*
 * Converts the two-field id and size object to and from JSON. fromJson reads keys in any order
 * into nullable locals and skips unknown ones. Only after the object closes does it check that
 * both keys were present. A reply lacking either key fails as a missing property naming that
 * field. A key given as JSON null fails at once as an unexpected null.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AttachmentUploadResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AttachmentUploadResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "size")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * javaPrimitiveType asks Moshi for the primitive long adapter, so size is read as a JSON number.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "size")

  public override fun fromJson(reader: JsonReader): AttachmentUploadResponse {
    var id: String? = null
    var size: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key overwrites the earlier value, so the last occurrence wins.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AttachmentUploadResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        size = size ?: throw Util.missingProperty("size", "size", reader)
    )
  }

  /**
   * Both fields are always written, id first and then size.
   */
  public override fun toJson(writer: JsonWriter, value_: AttachmentUploadResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("size")
    longAdapter.toJson(writer, value_.size)
    writer.endObject()
  }

  /**
   * Capacity 46 is exactly the length of the finished text.
   */
  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("AttachmentUploadResponse").append(')') }
}
