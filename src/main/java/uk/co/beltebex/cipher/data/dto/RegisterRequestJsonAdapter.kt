/*
 * Converts RegisterRequest to and from JSON with Moshi. fromJson requires email, password and
 * display_name, and uses a bit mask to track whether device_name appeared. When device_name
 * appeared, it calls the constructor directly. Otherwise it calls the reflective default-argument
 * constructor cached in constructorRef so that the Kotlin default applies. toJson always writes
 * all four names.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RegisterRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RegisterRequest>() {
  /**
   * Positions 0 to 3 here match the when branches in fromJson, so reordering them changes which
   * field each value goes to.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email", "password",
      "display_name", "device_name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "email")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "device_name")

  @Volatile
  private var constructorRef: Constructor<RegisterRequest>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("RegisterRequest").append(')') }

  override fun fromJson(reader: JsonReader): RegisterRequest {
    var email: String? = null
    var password: String? = null
    var display_name: String? = null
    var device_name: String? = null
    // All bits start set; only bit 3, for device_name, is ever cleared, which marks the key as
    // seen even when its value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For required fields, a JSON null throws at once, while an absent key is reported by
        // missingProperty after the loop.
        0 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)
        1 -> password = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("password", "password", reader)
        2 -> display_name = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("display_name", "display_name", reader)
        3 -> {
          device_name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff7 is -1 with bit 3 cleared, so this branch runs only when device_name was present
    // in the input.
    return if (mask0 == 0xfffffff7.toInt()) {
      RegisterRequest(
        email = email ?: throw Util.missingProperty("email", "email", reader),
        password = password ?: throw Util.missingProperty("password", "password", reader),
        display_name = display_name ?: throw Util.missingProperty("display_name", "display_name",
            reader),
        device_name = device_name
      )
    } else {
      // Reached when device_name was absent. The mask stays -1, so bit 3 is set and the
      // constructor applies device_name's default of null. The lookup is cached after the first
      // use.
      val localConstructor = this.constructorRef ?:
          RegisterRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          email ?: throw Util.missingProperty("email", "email", reader),
          password ?: throw Util.missingProperty("password", "password", reader),
          display_name ?: throw Util.missingProperty("display_name", "display_name", reader),
          device_name,
          mask0,
          null
      )
    }
  }

  /**
   * Writes null values through nullableStringAdapter; whether a null device_name actually appears
   * in the output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: RegisterRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("display_name")
    stringAdapter.toJson(writer, value_.display_name)
    writer.name("device_name")
    nullableStringAdapter.toJson(writer, value_.device_name)
    writer.endObject()
  }
}
