/*
 * Converts UserPresenceResponse to and from JSON with Moshi streaming calls. fromJson walks the
 * object's keys, sends each value to the delegate adapter for its type, and constructs the result
 * after endObject. All three properties are required: a JSON null throws while its key is being
 * read, and a missing key throws when the object is built. Unknown keys are skipped, and toJson
 * writes the three keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserPresenceResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UserPresenceResponse>() {
  /**
   * This order fixes the indices that selectName returns and the when branches use: 0 is
   * account_id, 1 is devices and 2 is any_online.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "account_id",
      "devices",
      "any_online",
  )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "account_id")

  private val listOfDevicePresenceDtoAdapter: JsonAdapter<List<DevicePresenceDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DevicePresenceDto::class.java),
      emptySet(), "devices")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "any_online")

  override fun toString(): String = "GeneratedJsonAdapter(UserPresenceResponse)"

  override fun fromJson(reader: JsonReader): UserPresenceResponse {
    var account_id: String? = null
    var devices: List<DevicePresenceDto>? = null
    // Kept nullable so that an absent any_online can be told apart from false and reported as
    // missing.
    var any_online: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> account_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account_id",
            "account_id", reader)
        1 -> devices = listOfDevicePresenceDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("devices",
            "devices", reader)
        2 -> any_online = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("any_online",
            "any_online", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue also skips nested arrays and objects, so unknown keys of any shape are
          // tolerated.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UserPresenceResponse(
        account_id = account_id ?: throw Util.missingProperty("account_id", "account_id", reader),
        devices = devices ?: throw Util.missingProperty("devices", "devices", reader),
        any_online = any_online ?: throw Util.missingProperty("any_online", "any_online", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: UserPresenceResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("account_id")
    stringAdapter.toJson(writer, value_.account_id)
    writer.name("devices")
    listOfDevicePresenceDtoAdapter.toJson(writer, value_.devices)
    writer.name("any_online")
    booleanAdapter.toJson(writer, value_.any_online)
    writer.endObject()
  }
}
