/*
 * Converts DeviceDto to and from a JSON object with Moshi. fromJson reads the five keys into
 * nullable locals and skips unknown names. It then calls the constructor directly, since it passes
 * no default mask. id, created_at and has_keys must be present and non-null, while name and
 * last_seen_at may be absent or null. toJson writes all five keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceDto>() {
  /**
   * A key's position here is the index matched in fromJson's when, from id at 0 to has_keys at 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "created_at",
      "last_seen_at", "has_keys")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "name")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "has_keys")

  /**
   * 31 is the exact length: 21 for the prefix, 9 for the class name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("DeviceDto").append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceDto {
    var id: String? = null
    var name: String? = null
    var created_at: String? = null
    var last_seen_at: String? = null
    // Unlike the conversation adapter's Boolean locals, this starts as null, so a missing has_keys
    // fails below instead of defaulting.
    var has_keys: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = nullableStringAdapter.fromJson(reader)
        2 -> created_at = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at",
            "created_at", reader)
        3 -> last_seen_at = nullableStringAdapter.fromJson(reader)
        4 -> has_keys = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("has_keys",
            "has_keys", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A repeated key overwrites its earlier value, so the last occurrence wins; required keys are
    // checked only here, after the object closes.
    return DeviceDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name,
        created_at = created_at ?: throw Util.missingProperty("created_at", "created_at", reader),
        last_seen_at = last_seen_at,
        has_keys = has_keys ?: throw Util.missingProperty("has_keys", "has_keys", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeviceDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("created_at")
    stringAdapter.toJson(writer, value_.created_at)
    writer.name("last_seen_at")
    nullableStringAdapter.toJson(writer, value_.last_seen_at)
    writer.name("has_keys")
    booleanAdapter.toJson(writer, value_.has_keys)
    writer.endObject()
  }
}
