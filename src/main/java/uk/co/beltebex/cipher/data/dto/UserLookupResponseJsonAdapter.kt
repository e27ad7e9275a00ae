/*
 * Reads and writes UserLookupResponse JSON while keeping the data class defaults for absent keys.
 * fromJson records which optional keys appeared as cleared bits in mask0. If both appeared, it
 * calls the primary constructor. Otherwise it calls the defaults-aware constructor found by
 * reflection, which fills the parameters whose bits are still set with their defaults. That
 * constructor is looked up once and cached in constructorRef, and account_id is required on both
 * paths.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserLookupResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UserLookupResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
      "account_id",
      "display_name",
      "discovery_code",
  )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "account_id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "display_name")

  /**
   * Volatile, so a constructor cached by one thread is seen by others; two threads racing here
   * simply both look up the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<UserLookupResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(UserLookupResponse)"

  override fun fromJson(reader: JsonReader): UserLookupResponse {
    var account_id: String? = null
    var display_name: String? = null
    var discovery_code: String? = null
    // Starts with every bit set, meaning each optional parameter takes its default until its key
    // is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          account_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account_id",
              "account_id", reader)
        }
        1 -> {
          display_name = nullableStringAdapter.fromJson(reader)
          // Clears bit 1 even when the value is JSON null, so an explicit null is kept instead of
          // being replaced by the default.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          discovery_code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Seeing both keys clears bits 1 and 2 of -1, giving -7. If only display_name was seen, mask0
    // is -3 and the reflective path below lets discovery_code take its default.
    if (mask0 == -7) {
      return UserLookupResponse(
          account_id = account_id ?: throw Util.missingProperty("account_id", "account_id", reader),
          display_name = display_name,
          discovery_code = discovery_code
      )
    }

    var localConstructor = this.constructorRef
    if (localConstructor == null) {
      localConstructor = UserLookupResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    return localConstructor.newInstance(
        account_id ?: throw Util.missingProperty("account_id", "account_id", reader),
        display_name,
        discovery_code,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: UserLookupResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("account_id")
    stringAdapter.toJson(writer, value_.account_id)
    writer.name("display_name")
    nullableStringAdapter.toJson(writer, value_.display_name)
    writer.name("discovery_code")
    nullableStringAdapter.toJson(writer, value_.discovery_code)
    writer.endObject()
  }
}
