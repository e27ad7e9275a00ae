/*
 * Converts TwoFASetupResponse to and from a JSON object with two required string keys, secret and
 * otpauth_uri. fromJson fills one local per key in any order, skips unknown keys, and builds the
 * object only after both have been seen; toJson writes secret first, then otpauth_uri.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TwoFASetupResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TwoFASetupResponse>() {
  /**
   * Index 0 is secret and 1 is otpauth_uri, matching the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("secret", "otpauth_uri")

  /**
   * Shared by both fields, although it is requested under the secret name.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "secret")

  /**
   * 40 = 21 prefix chars + 18 for the class name + 1 for the parenthesis.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("TwoFASetupResponse").append(')') }

  override fun fromJson(reader: JsonReader): TwoFASetupResponse {
    var secret: String? = null
    var otpauthUri: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> secret = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("secret", "secret",
            reader)
        1 -> otpauthUri = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("otpauth_uri", "otpauth_uri", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If only secret arrives, the missing otpauth_uri triggers missingProperty here.
    return TwoFASetupResponse(
        secret = secret ?: throw Util.missingProperty("secret", "secret", reader),
        otpauth_uri = otpauthUri ?: throw Util.missingProperty("otpauth_uri", "otpauth_uri", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TwoFASetupResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("secret")
    stringAdapter.toJson(writer, value_.secret)
    writer.name("otpauth_uri")
    stringAdapter.toJson(writer, value_.otpauth_uri)
    writer.endObject()
  }
}
