/*
 * Converts SendFriendRequestResult to and from a JSON object with a required status string and a
 * required nested account object. Parsing of the account is handed to whatever adapter the Moshi
 * instance supplies for PublicProfileDto, so that adapter's rules apply inside the object.
 * fromJson skips unknown keys and fails if either key is missing or null. toJson writes status
 * then account.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class SendFriendRequestResultJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SendFriendRequestResult>() {
  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("SendFriendRequestResult").append(')')
    }

  private val options: JsonReader.Options = JsonReader.Options.of("status", "account")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  /**
   * Looked up once when this adapter is built, so Moshi must be able to produce a PublicProfileDto
   * adapter at that point.
   */
  private val publicProfileDtoAdapter: JsonAdapter<PublicProfileDto> =
      moshi.adapter(PublicProfileDto::class.java, emptySet(), "account")

  public override fun fromJson(reader: JsonReader): SendFriendRequestResult {
    var status: String? = null
    var account: PublicProfileDto? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("status", "status", reader)
        1 -> account = publicProfileDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("account", "account", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both fields are non-null in SendFriendRequestResult, so an absent key throws missingProperty
    // here.
    return SendFriendRequestResult(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        account = account ?: throw Util.missingProperty("account", "account", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: SendFriendRequestResult?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("account")
    publicProfileDtoAdapter.toJson(writer, value.account)
    writer.endObject()
  }
}
