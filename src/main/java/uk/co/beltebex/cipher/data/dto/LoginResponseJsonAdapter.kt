/*
 * Converts LoginResponse to and from a JSON object with the keys mfa_required, mfa_token,
 * verification_required and session. Every constructor parameter has a default, so no key is
 * required, but an explicit null for either Boolean key is rejected. fromJson clears one bit of
 * mask0 for each key it reads. It calls the constructor directly when all four keys were present,
 * and otherwise calls the cached reflective defaults constructor. The nested session object goes
 * to the TokenResponse adapter taken from Moshi.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("mfa_required", "mfa_token",
      "verification_required", "session")

  /**
   * Shared by both Boolean keys; its values are boxed, hence the Boolean? locals in fromJson.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "mfa_required")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "mfa_token")

  /**
   * Looked up from the Moshi instance, so session parsing follows whichever adapter is registered
   * for TokenResponse.
   */
  private val nullableTokenResponseAdapter: JsonAdapter<TokenResponse?> =
      moshi.adapter(TokenResponse::class.java, emptySet(), "session")

  @Volatile
  private var constructorRef: Constructor<LoginResponse>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("LoginResponse").append(')') }

  override fun fromJson(reader: JsonReader): LoginResponse {
    // Starts at false, matching the constructor default, so the local is non-null before the key
    // is read; when bit 0 stays set, the defaults constructor replaces it anyway.
    var mfa_required: Boolean? = false
    var mfa_token: String? = null
    var verification_required: Boolean? = false
    var session: TokenResponse? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null is rejected rather than falling back to false.
          mfa_required = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mfa_required",
              "mfa_required", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          mfa_token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          verification_required = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("verification_required", "verification_required", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          session = nullableTokenResponseAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // With all four bits cleared, -1 AND 0xfffffff0 gives 0xfffffff0; the as Boolean casts then
    // cannot fail, because both locals hold non-null values.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LoginResponse(
          mfa_required = mfa_required as Boolean,
          mfa_token = mfa_token,
          verification_required = verification_required as Boolean,
          session = session
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<LoginResponse> = this.constructorRef ?:
          LoginResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, Boolean::class.javaPrimitiveType, TokenResponse::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Example: {"mfa_required":true,"session":{}} yields mask0 0xfffffff6, leaving bits 1 and 2
      // set, so mfa_token becomes null and verification_required false; {} keeps mask0 at -1 and
      // gives all defaults.
      return localConstructor.newInstance(
          mfa_required,
          mfa_token,
          verification_required,
          session,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LoginResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mfa_required")
    booleanAdapter.toJson(writer, value_.mfa_required)
    writer.name("mfa_token")
    nullableStringAdapter.toJson(writer, value_.mfa_token)
    writer.name("verification_required")
    // The Booleans are always written; a null mfa_token or session goes through a nullable
    // adapter, and its output follows the writer's null handling.
    booleanAdapter.toJson(writer, value_.verification_required)
    writer.name("session")
    nullableTokenResponseAdapter.toJson(writer, value_.session)
    writer.endObject()
  }
}
