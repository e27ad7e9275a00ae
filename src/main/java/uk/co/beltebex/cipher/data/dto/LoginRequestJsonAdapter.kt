/*
 * Reads and writes LoginRequest as a JSON object keyed email, password, device_name and
 * client_device_id. fromJson collects values by key into locals and records in mask0 which of the
 * two optional fields appeared. It then picks either the primary constructor or a cached
 * reflective defaults constructor. toJson writes all four keys in a fixed order, using one adapter
 * for the required strings and one for the nullable strings.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginRequest>() {
  /**
   * selectName returns indexes in this order, so the when branches 0 to 3 must match it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email", "password",
      "device_name", "client_device_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "device_name")

  /**
   * Holds the defaults constructor once found, so reflection runs only until the first value is
   * stored.
   */
  @Volatile
  private var constructorRef: Constructor<LoginRequest>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("LoginRequest").append(')') }

  override fun fromJson(reader: JsonReader): LoginRequest {
    var email: String? = null
    var password: String? = null
    var device_name: String? = null
    var client_device_id: String? = null
    // Bit 2 tracks device_name and bit 3 client_device_id; a bit left set tells the defaults
    // constructor to use that parameter's default.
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
          // An explicit null for email or password throws here; an absent key passes this loop and
          // throws missingProperty below.
          email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
              reader)
        }
        1 -> {
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
              "password", reader)
        }
        2 -> {
          device_name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          client_device_id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // Worked number: with both optional keys read, -1 AND 0xfffffffb AND 0xfffffff7 gives
    // 0xfffffff3; bits 0 and 1 are never cleared because email and password have no defaults.
    if (mask0 == 0xfffffff3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LoginRequest(
          email = email ?: throw Util.missingProperty("email", "email", reader),
          password = password ?: throw Util.missingProperty("password", "password", reader),
          device_name = device_name,
          client_device_id = client_device_id
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<LoginRequest> = this.constructorRef ?:
          LoginRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: when only device_name is present, mask0 ends at 0xfffffffb, so bit 3 stays set
      // and client_device_id takes its default of null.
      return localConstructor.newInstance(
          email ?: throw Util.missingProperty("email", "email", reader),
          password ?: throw Util.missingProperty("password", "password", reader),
          device_name,
          client_device_id,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LoginRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("device_name")
    // A null field still goes through the nullable adapter; whether its name and null appear in
    // the output follows the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.device_name)
    writer.name("client_device_id")
    nullableStringAdapter.toJson(writer, value_.client_device_id)
    writer.endObject()
  }
}
