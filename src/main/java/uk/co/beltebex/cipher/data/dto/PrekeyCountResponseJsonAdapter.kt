/*
 * Converts PrekeyCountResponse to and from a JSON object with two integer fields, ec_available and
 * kyber_available, both required and non-null. fromJson walks the object's names, matches each
 * against options by index and reads its value through the one shared intAdapter. toJson writes
 * both fields in that same order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PrekeyCountResponseJsonAdapter(moshi: Moshi): JsonAdapter<PrekeyCountResponse>() {

  /**
   * The index order here sets the branch numbers in fromJson: 0 is ec_available and 1 is
   * kyber_available.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ec_available", "kyber_available")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "ec_available")

  override fun toString(): String = "GeneratedJsonAdapter(PrekeyCountResponse)"

  override fun fromJson(reader: JsonReader): PrekeyCountResponse {
    var ecAvailable: Int? = null
    var kyberAvailable: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for a name not in options, so extra fields are skipped rather than
      // rejected; a repeated name overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          ecAvailable = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ec_available"
              , "ec_available", reader)
        }
        1 -> {
          kyberAvailable = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kyber_available",
              "kyber_available", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field that never appeared is still null here and throws missingProperty, while an explicit
    // JSON null has already thrown unexpectedNull inside the loop.
    return PrekeyCountResponse(
        ec_available = ecAvailable ?: throw Util.missingProperty("ec_available", "ec_available",
            reader),
        kyber_available = kyberAvailable ?: throw Util.missingProperty("kyber_available",
            "kyber_available", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PrekeyCountResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ec_available")
    intAdapter.toJson(writer, value_.ec_available)
    writer.name("kyber_available")
    intAdapter.toJson(writer, value_.kyber_available)
    writer.endObject()
  }
}
