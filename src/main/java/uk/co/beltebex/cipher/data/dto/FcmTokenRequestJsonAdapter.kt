/*
 * Reads and writes FcmTokenRequest as a JSON object with the single key fcm_token, using Moshi's
 * streaming reader and writer. The token is optional: an absent key or a JSON null leaves it null,
 * and any other keys are skipped.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class FcmTokenRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FcmTokenRequest>() {
  /**
   * Position in this list is the index that selectName returns in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fcm_token")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
      "fcm_token")

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("FcmTokenRequest").append(')') }

  public override fun fromJson(reader: JsonReader): FcmTokenRequest {
    var fcm_token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> fcm_token = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return FcmTokenRequest(
      fcm_token = fcm_token,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: FcmTokenRequest?) {
    if (value_ == null) {
      // Generated adapters refuse a null top-level value; wrapping with nullSafe() lets Moshi
      // handle null before this method is reached.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fcm_token")
    nullableStringAdapter.toJson(writer, value_.fcm_token)
    writer.endObject()
  }
}
