/*
 * Converts AdminsUpdateRequest to and from JSON. fromJson clears bit 0 or 1 of mask0 for each list
 * it reads. It builds the object directly when both lists were present, or otherwise through
 * Kotlin's default-argument constructor, cached in constructorRef, so a missing list becomes
 * empty.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AdminsUpdateRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AdminsUpdateRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("grant_account_ids",
      "revoke_account_ids")

  private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "grant_account_ids")

  @Volatile
  private var constructorRef: Constructor<AdminsUpdateRequest>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("AdminsUpdateRequest").append(')') }

  override fun fromJson(reader: JsonReader): AdminsUpdateRequest {
    var grant_account_ids: List<String>? = null
    var revoke_account_ids: List<String>? = null
    // Bit 0 tracks grant_account_ids and bit 1 tracks revoke_account_ids; a set bit means the key
    // was absent.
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
          // An explicit null list is rejected instead of taking the empty default.
          grant_account_ids = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("grant_account_ids", "grant_account_ids", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          revoke_account_ids = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("revoke_account_ids", "revoke_account_ids", reader)
          mask0 = mask0 and 2.inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc has bits 0 and 1 cleared, so both lists were read and the casts cannot meet null;
    // for example, a body with only grant_account_ids leaves mask0 at -2 and falls through.
    if (mask0 == 0xfffffffc.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return AdminsUpdateRequest(
        grant_account_ids = grant_account_ids as List<String>,
        revoke_account_ids = revoke_account_ids as List<String>,
      )
    }
    // Looked up once and cached; the Int parameter receives the mask and the marker parameter
    // receives null.
    val localConstructor: Constructor<AdminsUpdateRequest> = this.constructorRef ?:
        AdminsUpdateRequest::class.java.getDeclaredConstructor(
          List::class.java,
          List::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // With mask0 at -2, bit 1 is set, so revoke_account_ids gets its emptyList() default despite
    // the null passed.
    return localConstructor.newInstance(
        grant_account_ids,
        revoke_account_ids,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AdminsUpdateRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("grant_account_ids")
    listOfStringAdapter.toJson(writer, value_.grant_account_ids)
    writer.name("revoke_account_ids")
    listOfStringAdapter.toJson(writer, value_.revoke_account_ids)
    writer.endObject()
  }
}
