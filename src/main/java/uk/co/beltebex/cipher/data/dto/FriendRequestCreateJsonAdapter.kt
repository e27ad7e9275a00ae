/*
 * Converts FriendRequestCreate to and from a JSON object with optional code and account_id
 * strings. fromJson accepts null or absent values for both and tracks in mask0 which keys
 * appeared. When both appeared it calls the constructor directly; otherwise a reflective defaults
 * constructor, cached in constructorRef, fills in the rest. toJson always emits both keys.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FriendRequestCreateJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FriendRequestCreate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "account_id")

  /**
   * One nullable adapter serves both fields, so an explicit JSON null is stored rather than
   * rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  @Volatile
  private var constructorRef: Constructor<FriendRequestCreate>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("FriendRequestCreate").append(')') }

  override fun fromJson(reader: JsonReader): FriendRequestCreate {
    var code: String? = null
    var accountId: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          accountId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reading code clears bit 0 and reading account_id clears bit 1, so both together give -1 & ~1
    // & ~2 = 0xfffffffc. If only code arrives, mask0 is 0xfffffffe. The set bit 1 then makes the
    // defaults constructor use account_id's default of null.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FriendRequestCreate(
        code = code,
        account_id = accountId
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<FriendRequestCreate> = this.constructorRef ?:
          FriendRequestCreate::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
          code,
          accountId,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: FriendRequestCreate?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    // A null field is passed to the writer as null; whether the key then appears depends on the
    // writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value.code)
    writer.name("account_id")
    nullableStringAdapter.toJson(writer, value.account_id)
    writer.endObject()
  }
}
