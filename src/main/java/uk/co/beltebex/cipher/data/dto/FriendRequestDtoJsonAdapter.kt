/*
 * Converts FriendRequestDto to and from a JSON object with three required strings and a nested
 * account object. fromJson collects fields in any order, skips unknown keys, and hands the account
 * value to the PublicProfileDto adapter obtained from moshi. Every field is non-null, so an
 * explicit JSON null throws at once. After the object closes, any field that never appeared also
 * throws. toJson writes the four keys in declaration order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FriendRequestDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FriendRequestDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("request_id", "direction",
      "created_at", "account")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "request_id")

  /**
   * This adapter is obtained once at construction, so reading and writing the nested account
   * follow whatever adapter moshi supplies for PublicProfileDto.
   */
  private val publicProfileDtoAdapter: JsonAdapter<PublicProfileDto> =
      moshi.adapter(PublicProfileDto::class.java, emptySet(), "account")

  /**
   * Capacity 38 is the exact result length: 21 + 16 + 1 characters.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("FriendRequestDto").append(')') }

  override fun fromJson(reader: JsonReader): FriendRequestDto {
    var requestId: String? = null
    var direction: String? = null
    var createdAt: String? = null
    var account: PublicProfileDto? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> requestId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_id",
            "request_id", reader)
        1 -> direction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("direction",
            "direction", reader)
        2 -> createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at",
            "created_at", reader)
        3 -> account = publicProfileDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "account", "account", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are evaluated in order, so when several fields are missing the error names the
    // first of request_id, direction, created_at and account that is absent.
    return FriendRequestDto(
      request_id = requestId ?: throw Util.missingProperty("request_id", "request_id", reader),
      direction = direction ?: throw Util.missingProperty("direction", "direction", reader),
      created_at = createdAt ?: throw Util.missingProperty("created_at", "created_at", reader),
      account = account ?: throw Util.missingProperty("account", "account", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: FriendRequestDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("request_id")
    stringAdapter.toJson(writer, value.request_id)
    writer.name("direction")
    stringAdapter.toJson(writer, value.direction)
    writer.name("created_at")
    stringAdapter.toJson(writer, value.created_at)
    writer.name("account")
    publicProfileDtoAdapter.toJson(writer, value.account)
    writer.endObject()
  }
}
