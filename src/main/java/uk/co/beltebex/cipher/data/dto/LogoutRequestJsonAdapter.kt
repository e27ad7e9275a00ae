/*
 * Converts LogoutRequest to and from a JSON object whose only recognised key is refresh_token,
 * reading and writing its value through Moshi's String adapter. fromJson walks the object's keys,
 * keeps the refresh_token value and skips every other key. It throws a JsonDataException if the
 * token is null or absent. toJson writes that one key.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress(
  "DEPRECATION",
  "ArrayInDataClass",
  "RedundantVisibilityModifier",
  "UNCHECKED_CAST",
  "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
)
public class LogoutRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LogoutRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("refresh_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "refresh_token")

  /**
   * Capacity 35 is the exact length of GeneratedJsonAdapter(LogoutRequest): 21 + 13 + 1
   * characters.
   */
  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("LogoutRequest").append(')') }

  public override fun fromJson(reader: JsonReader): LogoutRequest {
    var refresh_token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName yields 0 for refresh_token and -1 for any other key, so a repeated
      // refresh_token overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          refresh_token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("refresh_token",
              "refresh_token", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LogoutRequest(
        refresh_token = refresh_token ?: throw Util.missingProperty("refresh_token", "refresh_token",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: LogoutRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("refresh_token")
    stringAdapter.toJson(writer, value_.refresh_token)
    writer.endObject()
  }
}
