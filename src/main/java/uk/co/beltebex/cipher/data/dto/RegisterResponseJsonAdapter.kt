/*
 * Converts RegisterResponse to and from JSON with a required status string and a nullable email.
 * fromJson reads keys in any order, skips unknown ones and tracks in a bit mask whether email
 * appeared, which decides how the object is built. toJson writes both keys, status first.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi JsonAdapter for RegisterResponse.
 */
public class RegisterResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RegisterResponse>() {
  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("RegisterResponse").append(')')
    }

  @Volatile
  private var constructorRef: Constructor<RegisterResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("status", "email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "email")

  public override fun fromJson(reader: JsonReader): RegisterResponse {
    reader.beginObject()
    var status: String? = null
    var email: String? = null
    // Starts at -1 (all bits set). Reading an email key, even one holding null, clears bit 1,
    // which leaves 0xFFFFFFFD, the value tested below.
    var mask: Int = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          status = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("status", "status", reader)
        }
        1 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 1).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every defaulted parameter was present: call the primary constructor directly.
    return if (mask == 0xfffffffd.toInt()) {
      RegisterResponse(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        email = email
      )
    }
    else {
      // Email was absent, so the constructor taking the mask and a marker is used instead. Bit 1
      // still set in mask tells RegisterResponse to apply its own default for email rather than
      // the null passed here.
      val constructor = constructorRef ?:
          RegisterResponse::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER
      ).also { constructorRef = it }
      constructor.newInstance(
        status ?: throw Util.missingProperty("status", "status", reader),
        email,
        mask,
        null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: RegisterResponse?): Unit {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.email)
    writer.endObject()
  }
}
