/*
 * Converts the JSON object for UserDevicesResponse to and from the Kotlin type, using Moshi's
 * streaming reader and writer. fromJson matches each key against a fixed option table, passes its
 * value to a delegate adapter built once in the constructor, and builds the object only after the
 * whole object has been read. Both properties are required: a JSON null throws as soon as it is
 * read, and an absent key throws after endObject. toJson writes the same two keys in a fixed
 * order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserDevicesResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UserDevicesResponse>() {
  /**
   * The key order here fixes the indices that selectName returns, so account_id is 0 and devices
   * is 1, and the when branches in fromJson rely on those numbers.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "account_id",
      "devices",
  )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "account_id")

  private val listOfDevicePrekeyBundleDtoAdapter: JsonAdapter<List<DevicePrekeyBundleDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DevicePrekeyBundleDto::class.java),
      emptySet(), "devices")

  override fun toString(): String = "GeneratedJsonAdapter(UserDevicesResponse)"

  override fun fromJson(reader: JsonReader): UserDevicesResponse {
    var account_id: String? = null
    var devices: List<DevicePrekeyBundleDto>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> account_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account_id",
            "account_id", reader)
        1 -> devices = listOfDevicePrekeyBundleDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("devices",
            "devices", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UserDevicesResponse(
        account_id = account_id ?: throw Util.missingProperty("account_id", "account_id", reader),
        devices = devices ?: throw Util.missingProperty("devices", "devices", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: UserDevicesResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("account_id")
    stringAdapter.toJson(writer, value_.account_id)
    writer.name("devices")
    listOfDevicePrekeyBundleDtoAdapter.toJson(writer, value_.devices)
    writer.endObject()
  }
}
