/*
 * Reads and writes ProfileUpdateRequest as a JSON object with one nullable display_name field.
 * fromJson notes in mask0 whether the field appeared, then picks either the plain constructor or
 * the cached reflective default-arguments constructor. toJson always emits the name and passes a
 * null value on to the nullable string adapter.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProfileUpdateRequestJsonAdapter(moshi: Moshi): JsonAdapter<ProfileUpdateRequest>() {

  private val options: JsonReader.Options = JsonReader.Options.of("display_name")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "display_name")

  @Volatile
  private var constructorRef: Constructor<ProfileUpdateRequest>? = null

  override fun toString(): String = "GeneratedJsonAdapter(ProfileUpdateRequest)"

  override fun fromJson(reader: JsonReader): ProfileUpdateRequest {
    var displayName: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is accepted here, unlike the non-null fields of the other
          // adapters, and it still counts as present.
          displayName = nullableStringAdapter.fromJson(reader)
          mask0 = 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == 0xfffffffe.toInt()) {
      ProfileUpdateRequest(
        display_name = displayName
      )
    } else {
      // Reached only when display_name was absent: mask0 stays -1 with bit 0 set, so the
      // constructor applies the null default, and both paths end with display_name null.
      val localConstructor: Constructor<ProfileUpdateRequest> = this.constructorRef ?:
          ProfileUpdateRequest::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      localConstructor.newInstance(
          displayName,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ProfileUpdateRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("display_name")
    nullableStringAdapter.toJson(writer, value_.display_name)
    writer.endObject()
  }
}
