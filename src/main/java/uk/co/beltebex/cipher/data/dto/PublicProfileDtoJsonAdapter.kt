/*
 * Converts a public profile JSON object to PublicProfileDto and back with Moshi. fromJson matches
 * keys by their position in options and records in a bit mask which optional fields appeared. It
 * then calls the constructor directly, or, when an optional field was absent, calls a reflective
 * constructor cached in constructorRef so that Kotlin defaults fill the gaps. toJson writes all
 * four fields in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PublicProfileDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PublicProfileDto>() {
  /**
   * The index of each name here selects the when branch in fromJson, so account_id is 0 and
   * friendship_status is 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("account_id", "display_name",
      "avatar_url", "friendship_status")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "account_id")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "display_name")

  /**
   * Volatile so that a constructor looked up on one thread is visible to others; a race only
   * repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PublicProfileDto>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("PublicProfileDto").append(')') }

  override fun fromJson(reader: JsonReader): PublicProfileDto {
    var accountId: String? = null
    var displayName: String? = null
    var avatarUrl: String? = null
    var friendshipStatus: String? = null
    // Starts with all bits set; clearing bit 1 or bit 2 marks display_name or avatar_url as
    // present, even when the JSON value was null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for a required field throws here, while a missing field only throws
        // after the whole object has been read.
        0 -> accountId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("account_id", "account_id", reader)
        1 -> {
          displayName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          avatarUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> friendshipStatus = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("friendship_status", "friendship_status", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 is -1 with bits 1 and 2 cleared, so the direct call runs only when both optional
    // keys appeared; if avatar_url was absent the mask stays 0xfffffffd and the else branch runs.
    return if (mask0 == 0xfffffff9.toInt()) {
      @Suppress("UNCHECKED_CAST")
      PublicProfileDto(
        account_id = accountId ?: throw Util.missingProperty("account_id", "account_id", reader),
        display_name = displayName,
        avatar_url = avatarUrl,
        friendship_status = friendshipStatus ?: throw
            Util.missingProperty("friendship_status", "friendship_status", reader)
      )
    } else {
      // Kotlin's default-argument constructor takes the mask and a marker and applies defaults for
      // parameters whose bit is still set; it is looked up once and then reused.
      val localConstructor = this.constructorRef ?:
          PublicProfileDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          accountId ?: throw Util.missingProperty("account_id", "account_id", reader),
          displayName,
          avatarUrl,
          friendshipStatus ?: throw Util.missingProperty("friendship_status",
              "friendship_status", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PublicProfileDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("account_id")
    stringAdapter.toJson(writer, value_.account_id)
    writer.name("display_name")
    nullableStringAdapter.toJson(writer, value_.display_name)
    writer.name("avatar_url")
    nullableStringAdapter.toJson(writer, value_.avatar_url)
    writer.name("friendship_status")
    stringAdapter.toJson(writer, value_.friendship_status)
    writer.endObject()
  }
}
