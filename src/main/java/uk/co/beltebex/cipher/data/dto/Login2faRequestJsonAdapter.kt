/*
 * Converts Login2faRequest to and from a JSON object with the keys mfa_token, code and
 * client_device_id. fromJson reads the keys in any order into locals and records in mask0 whether
 * the one defaulted parameter arrived. It then calls either the primary constructor or a reflected
 * defaults constructor, cached in constructorRef. toJson writes the three keys in a fixed order
 * through the two String adapters built from the Moshi instance.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Login2faRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Login2faRequest>() {
  /**
   * Key order sets the indexes selectName returns: 0 for mfa_token, 1 for code and 2 for
   * client_device_id.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mfa_token", "code",
      "client_device_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mfa_token")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "client_device_id")

  @Volatile
  private var constructorRef: Constructor<Login2faRequest>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("Login2faRequest").append(')') }

  override fun fromJson(reader: JsonReader): Login2faRequest {
    var mfa_token: String? = null
    var code: String? = null
    var client_device_id: String? = null
    // All bits start set, and a cleared bit marks a defaulted parameter that the JSON supplied, so
    // only reading client_device_id clears bit 2.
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
          // A JSON null here fails at once, while an absent key fails later as a missing property;
          // a repeated key overwrites the earlier value.
          mfa_token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mfa_token",
              "mfa_token", reader)
        }
        1 -> {
          code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
              reader)
        }
        2 -> {
          client_device_id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffb.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Login2faRequest(
          mfa_token = mfa_token ?: throw Util.missingProperty("mfa_token", "mfa_token", reader),
          code = code ?: throw Util.missingProperty("code", "code", reader),
          client_device_id = client_device_id
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Login2faRequest> =
          this.constructorRef ?:
          Login2faRequest::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: {"mfa_token":"t","code":"1"} leaves mask0 at -1, so bit 2 stays set and the
      // constructor uses client_device_id's own default; the trailing null fills the marker
      // parameter.
      return localConstructor.newInstance(
          mfa_token ?: throw Util.missingProperty("mfa_token", "mfa_token", reader),
          code ?: throw Util.missingProperty("code", "code", reader),
          client_device_id,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Login2faRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mfa_token")
    stringAdapter.toJson(writer, value_.mfa_token)
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("client_device_id")
    nullableStringAdapter.toJson(writer, value_.client_device_id)
    writer.endObject()
  }
}
