/*
 * Converts between JSON objects and TokenResponse in both directions. fromJson matches each key
 * against options, decodes its value into a local with the matching sub-adapter, and builds
 * TokenResponse only after the object closes. toJson writes the six fields back through the same
 * sub-adapters. Every field is required and non-null, so a null value or an absent key throws
 * instead of returning a partial object.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TokenResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TokenResponse>() {
  /**
   * Indices follow this order, from 0 for access_token to 5 for account, and the when branches in
   * fromJson depend on it, so any reordering here must be mirrored there.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("access_token", "refresh_token",
      "token_type", "expires_in", "device_id", "account")

  /**
   * One String adapter serves all four string fields, since none carries annotations (emptySet).
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "access_token")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "expires_in")

  private val accountDtoAdapter: JsonAdapter<AccountDto> = moshi.adapter(AccountDto::class.java,
      emptySet(), "account")

  /**
   * Capacity 35 is exactly 21 chars for the prefix, 13 for the class name and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("TokenResponse").append(')') }

  override fun fromJson(reader: JsonReader): TokenResponse {
    // Locals start null so that, after the loop, an absent key can be told apart from a present
    // one.
    var accessToken: String? = null
    var refreshToken: String? = null
    var tokenType: String? = null
    var expiresIn: Int? = null
    var deviceId: String? = null
    var account: AccountDto? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice overwrites the earlier value, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("access_token",
            "access_token", reader)

        1 -> refreshToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("refresh_token",
            "refresh_token", reader)

        2 -> tokenType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token_type",
            "token_type", reader)

        3 -> expiresIn = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expires_in",
            "expires_in", reader)

        4 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device_id",
            "device_id", reader)

        5 -> account = accountDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account",
            "account", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reached only after endObject; any key never seen, such as device_id missing from the JSON,
    // throws missingProperty here rather than producing a partial object.
    return TokenResponse(
        access_token = accessToken ?: throw Util.missingProperty("access_token", "access_token",
            reader),
        refresh_token = refreshToken ?: throw Util.missingProperty("refresh_token", "refresh_token",
            reader),
        token_type = tokenType ?: throw Util.missingProperty("token_type", "token_type", reader),
        expires_in = expiresIn ?: throw Util.missingProperty("expires_in", "expires_in", reader),
        device_id = deviceId ?: throw Util.missingProperty("device_id", "device_id", reader),
        account = account ?: throw Util.missingProperty("account", "account", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TokenResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in this fixed order, whatever order they were read in.
    writer.beginObject()
    writer.name("access_token")
    stringAdapter.toJson(writer, value_.access_token)
    writer.name("refresh_token")
    stringAdapter.toJson(writer, value_.refresh_token)
    writer.name("token_type")
    stringAdapter.toJson(writer, value_.token_type)
    writer.name("expires_in")
    intAdapter.toJson(writer, value_.expires_in)
    writer.name("device_id")
    stringAdapter.toJson(writer, value_.device_id)
    writer.name("account")
    accountDtoAdapter.toJson(writer, value_.account)
    writer.endObject()
  }
}
