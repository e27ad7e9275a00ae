/*
 * Converts AccountDto to and from JSON. fromJson reads each known field into a local and clears
 * that field's bit in mask0. If all six defaulted fields were present, it then calls the normal
 * constructor. Otherwise it calls Kotlin's default-argument constructor, found once by reflection
 * and cached in constructorRef, so that absent fields take their defaults. toJson writes all seven
 * names in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AccountDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AccountDto>() {
  /**
   * Order matters: selectName returns the index into this list, and the when branches in fromJson
   * match on that number.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "display_name",
      "discovery_code", "avatar_url", "email", "email_verified", "totp_enabled")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "display_name")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "email_verified")

  /**
   * Holds the result of the reflective lookup, shared across calls and threads; it is volatile so
   * a constructor stored by one thread is visible to the others.
   */
  @Volatile
  private var constructorRef: Constructor<AccountDto>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AccountDto").append(')') }

  override fun fromJson(reader: JsonReader): AccountDto {
    var id: String? = null
    var display_name: String? = null
    var discovery_code: String? = null
    var avatar_url: String? = null
    var email: String? = null
    var email_verified: Boolean? = false
    var totp_enabled: Boolean? = false
    // Bit n set means constructor parameter n was not seen in the JSON; bit 0 (id) is never
    // cleared because id has no default.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for id fails here; a repeated key simply overwrites the earlier
          // value.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          display_name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          discovery_code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          avatar_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          email_verified = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("email_verified", "email_verified", reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          totp_enabled = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("totp_enabled", "totp_enabled", reader)
          mask0 = mask0 and 64.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffff81 keeps only bit 0 and the unused high bits, so equality means all six defaulted
    // fields appeared; for example, a body with only id and email leaves mask0 at 0xffffffef and
    // falls through.
    if (mask0 == 0xffffff81.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return AccountDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        display_name = display_name,
        discovery_code = discovery_code,
        avatar_url = avatar_url,
        email = email,
        email_verified = email_verified!!,
        totp_enabled = totp_enabled!!,
      )
    }
    // Kotlin's synthetic constructor takes the seven properties, the mask and a marker, and
    // substitutes defaults for every parameter whose bit is still set.
    val localConstructor: Constructor<AccountDto> = this.constructorRef ?:
        AccountDto::class.java.getDeclaredConstructor(
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // id is checked here as well, so a missing id fails on both paths; the trailing null fills the
    // marker slot.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        display_name,
        discovery_code,
        avatar_url,
        email,
        email_verified,
        totp_enabled,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AccountDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("display_name")
    nullableStringAdapter.toJson(writer, value_.display_name)
    writer.name("discovery_code")
    nullableStringAdapter.toJson(writer, value_.discovery_code)
    writer.name("avatar_url")
    nullableStringAdapter.toJson(writer, value_.avatar_url)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("email_verified")
    booleanAdapter.toJson(writer, value_.email_verified)
    writer.name("totp_enabled")
    booleanAdapter.toJson(writer, value_.totp_enabled)
    writer.endObject()
  }
}
