/*
 * Converts FolderDto to and from a JSON object with keys id, name and position. fromJson reads the
 * keys in any order into locals and skips unknown keys. It requires id and name to be present and
 * non-null, but position may be absent. A bit in mask0 records whether position was read, and that
 * bit chooses between the plain constructor and a reflective defaults constructor cached in
 * constructorRef. toJson always writes all three keys.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FolderDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FolderDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "position")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "position")

  @Volatile
  private var constructorRef: Constructor<FolderDto>? = null

  /**
   * Capacity 31 is the exact result length: 21 prefix characters, 9 for the type name and 1 for
   * the parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("FolderDto").append(')') }

  override fun fromJson(reader: JsonReader): FolderDto {
    var id: String? = null
    var name: String? = null
    var position: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> {
          position = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("position",
              "position", reader)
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
    // mask0 starts at -1, with every bit set, and reading position clears bit 2, giving
    // 0xfffffffb. Any other value means position never appeared. The defaults constructor is then
    // called with bit 2 still set, so it ignores the placeholder 0 and uses position's default.
    if (mask0 == 0xfffffffb.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FolderDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        position = position!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<FolderDto> = this.constructorRef ?:
          FolderDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
      id ?: throw Util.missingProperty("id", "id", reader),
      name ?: throw Util.missingProperty("name", "name", reader),
      position,
      mask0,
      null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: FolderDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("position")
    intAdapter.toJson(writer, value.position)
    writer.endObject()
  }
}
