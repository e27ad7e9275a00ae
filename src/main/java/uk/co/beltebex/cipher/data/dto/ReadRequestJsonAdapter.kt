/*
 * Reads and writes ReadRequest as a JSON object with a single last_read_seq key, with the number
 * itself handled by Moshi's Long adapter.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ReadRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ReadRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("last_read_seq")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
      "last_read_seq")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ReadRequest").append(')') }

  override fun fromJson(reader: JsonReader): ReadRequest {
    // Boxed and nullable so that a missing key can be told apart from a real 0.
    var last_read_seq: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys are skipped, so extra fields do not break parsing; if last_read_seq appears
      // twice, the later value wins.
      when (reader.selectName(options)) {
        0 -> last_read_seq = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("last_read_seq", "last_read_seq", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing last_read_seq throws, like the explicit null above, because the constructor has no
    // default for it.
    return ReadRequest(
        last_read_seq = last_read_seq ?: throw Util.missingProperty("last_read_seq",
            "last_read_seq", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ReadRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("last_read_seq")
    longAdapter.toJson(writer, value_.last_read_seq)
    writer.endObject()
  }
}
