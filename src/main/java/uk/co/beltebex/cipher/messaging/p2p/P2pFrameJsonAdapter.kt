/*
 * Reads and writes P2pFrame as JSON by matching object keys against a fixed name list and handing
 * each value to a String, Long or Int adapter from the given Moshi. On read, p2p and id must be
 * present and non-null, and each optional key that appears clears one bit in a mask. If all
 * optional keys appeared, the constructor is called directly; otherwise the Kotlin defaults
 * constructor is looked up once by reflection, cached, and passed the mask so absent properties
 * take their declared defaults. On write, all ten keys are emitted in declaration order.
 */
package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class P2pFrameJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<P2pFrame>() {
  /**
   * The position of each name is what selectName returns and what the when branches match on, so
   * reordering this list changes which property a key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("p2p", "id", "kind", "mime",
      "name", "size", "w", "h", "seq", "data")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "p2p")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "kind")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "size")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "w")

  /**
   * Caches the defaults constructor after its first reflective lookup; volatile so a value stored
   * by one thread is visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<P2pFrame>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("P2pFrame").append(')')
  }

  override fun fromJson(reader: JsonReader): P2pFrame {
    var p2p: String? = null
    var id: String? = null
    var kind: String? = null
    var mime: String? = null
    var name: String? = null
    var size: Long? = null
    var w: Int? = null
    var h: Int? = null
    var seq: Int? = null
    var data: String? = null
    // Starts with every bit set; bit n is cleared when the property at constructor position n is
    // read, so a set bit among bits 2 to 9 marks a property to default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // p2p
            p2p = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("p2p", "p2p", reader)
        }
        1 -> {
            // id
            id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        2 -> {
            // kind
            kind = nullableStringAdapter.fromJson(reader)
            // A key given with a JSON null still clears its bit, so the property is set to null
            // explicitly rather than defaulted.
            mask = mask and (1 shl 2).inv()
        }
        3 -> {
            // mime
            mime = nullableStringAdapter.fromJson(reader)
            mask = mask and (1 shl 3).inv()
        }
        4 -> {
            // name
            name = nullableStringAdapter.fromJson(reader)
            mask = mask and (1 shl 4).inv()
        }
        5 -> {
            // size
            size = nullableLongAdapter.fromJson(reader)
            mask = mask and (1 shl 5).inv()
        }
        6 -> {
            // w
            w = nullableIntAdapter.fromJson(reader)
            mask = mask and (1 shl 6).inv()
        }
        7 -> {
            // h
            h = nullableIntAdapter.fromJson(reader)
            mask = mask and (1 shl 7).inv()
        }
        8 -> {
            // seq
            seq = nullableIntAdapter.fromJson(reader)
            mask = mask and (1 shl 8).inv()
        }
        9 -> {
            // data
            data = nullableStringAdapter.fromJson(reader)
            mask = mask and (1 shl 9).inv()
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          // Keys not in the list are skipped with their values, so extra fields do not fail
          // parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFC03 is -1 with bits 2 to 9 cleared, reached only when all eight optional keys were
    // seen; if only kind was absent, bit 2 stays set, the mask is 0xFFFFFC07, and the reflective
    // path runs.
    if (mask == 0xFFFFFC03.toInt()) {
      // All parameters with defaults are present.
      return P2pFrame(
          p2p = p2p ?: throw Util.missingProperty("p2p", "p2p", reader),
          id = id ?: throw Util.missingProperty("id", "id", reader),
          kind = kind,
          mime = mime,
          name = name,
          size = size,
          w = w,
          h = h,
          seq = seq,
          data = data,
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<P2pFrame>? = this.constructorRef
      if (localConstructor == null) {
        // Ten property types in declaration order, then the int mask and the marker type Kotlin
        // appends to defaults constructors; this must match P2pFrame exactly or the lookup throws.
        localConstructor = P2pFrame::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Long::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
            Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // The mask selects which arguments are replaced by defaults and null fills the marker slot;
      // p2p and id are checked because they have no defaults.
      return localConstructor.newInstance(
          p2p ?: throw Util.missingProperty("p2p", "p2p", reader),
          id ?: throw Util.missingProperty("id", "id", reader),
          kind,
          mime,
          name,
          size,
          w,
          h,
          seq,
          data,
          mask,
          null,
      )
    }
  }

  /**
   * A null frame throws rather than writing JSON null; callers needing null output wrap this
   * adapter with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: P2pFrame?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("p2p")
    stringAdapter.toJson(writer, value_.p2p)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("kind")
    nullableStringAdapter.toJson(writer, value_.kind)
    writer.name("mime")
    nullableStringAdapter.toJson(writer, value_.mime)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("size")
    nullableLongAdapter.toJson(writer, value_.size)
    writer.name("w")
    nullableIntAdapter.toJson(writer, value_.w)
    writer.name("h")
    nullableIntAdapter.toJson(writer, value_.h)
    writer.name("seq")
    nullableIntAdapter.toJson(writer, value_.seq)
    writer.name("data")
    nullableStringAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
