/*
 * Maps RingResponse to and from a JSON object holding one required integer, rung, and ignores any
 * other keys on read.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class RingResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RingResponse>() {
  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("RingResponse").append(')')
    }

  private val options: JsonReader.Options = JsonReader.Options.of("rung")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "rung")

  public override fun fromJson(reader: JsonReader): RingResponse {
    // Nullable so that a body lacking rung can be told apart from rung 0 and reported by
    // missingProperty.
    var rung: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If rung is repeated, the last value read is kept.
        0 -> rung = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("rung", "rung", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RingResponse(
        rung = rung ?: throw Util.missingProperty("rung", "rung", reader)
    )
  }

  /**
   * A null value throws here; wrapping this adapter with nullSafe() is how callers write null
   * instead.
   */
  public override fun toJson(writer: JsonWriter, `value`: RingResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("rung")
    intAdapter.toJson(writer, value.rung)
    writer.endObject()
  }
}
