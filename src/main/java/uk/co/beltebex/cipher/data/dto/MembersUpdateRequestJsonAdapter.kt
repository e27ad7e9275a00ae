/*
 * Turns MembersUpdateRequest into a JSON object with two string-list keys and back, using one list
 * adapter for both keys. fromJson finds each name's index in options, rejects explicit nulls and
 * clears one bit of mask0 for each key it reads. When both keys were read it calls the primary
 * constructor directly. Otherwise it calls the Kotlin default-arguments constructor, which it
 * finds by reflection once and caches in constructorRef. toJson always writes both keys in a fixed
 * order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class MembersUpdateRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MembersUpdateRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("add_account_ids",
      "remove_account_ids")

  private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "add_account_ids")

  @Volatile
  private var constructorRef: Constructor<MembersUpdateRequest>? = null

  /**
   * 42 characters: 21 for the prefix, 20 for the name, 1 for the bracket.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("MembersUpdateRequest").append(')') }

  override fun fromJson(reader: JsonReader): MembersUpdateRequest {
    var add_account_ids: List<String>? = null
    var remove_account_ids: List<String>? = null
    // Bit 0 tracks add_account_ids and bit 1 tracks remove_account_ids. A bit is cleared once
    // its key is read.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for any other name.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A key that is present with a JSON null value throws here instead of taking a default.
          add_account_ids = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("add_account_ids", "add_account_ids", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          remove_account_ids = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("remove_account_ids", "remove_account_ids", reader)
          mask0 = mask0 and 2.inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc is -1 with bits 0 and 1 cleared, so this matches only when both keys were read;
    // reading only add_account_ids leaves 0xfffffffe and falls through to the reflective path.
    if (mask0 == 0xfffffffc.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return MembersUpdateRequest(
        add_account_ids = add_account_ids as List<String>,
        remove_account_ids = remove_account_ids as List<String>,
      )
    }
    // The extra Int and marker parameters belong to the synthetic default-arguments constructor;
    // two threads racing here each look it up and store an equivalent result.
    val localConstructor: Constructor<MembersUpdateRequest> = this.constructorRef ?:
        MembersUpdateRequest::class.java.getDeclaredConstructor(
          List::class.java,
          List::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // mask0 tells that constructor which parameters were never read, so those take their declared
    // defaults, and null fills the marker slot.
    return localConstructor.newInstance(
        add_account_ids,
        remove_account_ids,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: MembersUpdateRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("add_account_ids")
    listOfStringAdapter.toJson(writer, value_.add_account_ids)
    writer.name("remove_account_ids")
    listOfStringAdapter.toJson(writer, value_.remove_account_ids)
    writer.endObject()
  }
}
