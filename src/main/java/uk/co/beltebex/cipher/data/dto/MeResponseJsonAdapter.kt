/*
 * Converts MeResponse to and from JSON by handing the account and devices values to adapters that
 * Moshi resolves once, at construction. fromJson accepts the two keys in any order and skips
 * unknown keys. It builds the response only after the object closes, so a null or missing field
 * raises a JsonDataException naming its key. toJson always writes account before devices.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress(
  "DEPRECATION",
  "ArrayInDataClass",
  "RedundantVisibilityModifier",
  "UNCHECKED_CAST",
  "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
)
public class MeResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MeResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("account", "devices")

  private val accountDtoAdapter: JsonAdapter<AccountDto> = moshi.adapter(AccountDto::class.java,
      emptySet(), "account")

  /**
   * Types.newParameterizedType keeps the DeviceDto element type, so Moshi supplies a list adapter
   * that decodes each element as a DeviceDto rather than a raw List.
   */
  private val listOfDeviceDtoAdapter: JsonAdapter<List<DeviceDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DeviceDto::class.java), emptySet(),
      "devices")

  /**
   * Capacity 32 matches GeneratedJsonAdapter(MeResponse): 21 + 10 + 1 characters.
   */
  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("MeResponse").append(')') }

  public override fun fromJson(reader: JsonReader): MeResponse {
    var account: AccountDto? = null
    var devices: List<DeviceDto>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          account = accountDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account",
              "account", reader)
        }
        1 -> {
          devices = listOfDeviceDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("devices",
              "devices", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing-field checks run here rather than in the loop, and the arguments are evaluated
    // in order, so an empty object {} fails on account first.
    return MeResponse(
        account = account ?: throw Util.missingProperty("account", "account", reader),
        devices = devices ?: throw Util.missingProperty("devices", "devices", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: MeResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("account")
    accountDtoAdapter.toJson(writer, value_.account)
    writer.name("devices")
    listOfDeviceDtoAdapter.toJson(writer, value_.devices)
    writer.endObject()
  }
}
