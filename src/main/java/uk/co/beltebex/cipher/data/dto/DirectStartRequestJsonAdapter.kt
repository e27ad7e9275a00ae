/*
 * Converts DirectStartRequest to and from a JSON object with the keys peer_code and
 * peer_account_id. fromJson records in a bit mask which keys appeared. If both appeared it calls
 * the plain constructor; otherwise it calls Kotlin's defaults constructor, through a cached
 * reflective handle, so absent fields take their declared defaults. toJson names both keys every
 * time, and the writer's null setting decides how a null value is emitted.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DirectStartRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DirectStartRequest>() {
  /**
   * Caches the reflective defaults constructor after its first lookup. Two threads racing may both
   * look it up, and either result is stored.
   */
  @Volatile
  private var constructorRef: Constructor<DirectStartRequest>? = null

  /**
   * Index order here must match the selectName branches below: 0 is peer_code and 1 is
   * peer_account_id.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("peer_code", "peer_account_id")

  /**
   * A single nullable String adapter reads and writes both fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "peer_code")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DirectStartRequest").append(')') }

  override fun fromJson(reader: JsonReader): DirectStartRequest {
    var peer_code: String? = null
    var peer_account_id: String? = null
    // All bits start set; clearing bit 0 marks peer_code as seen, and clearing bit 1 marks
    // peer_account_id. An explicit JSON null still counts as seen.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          peer_code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          peer_account_id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys and their values are consumed without touching the mask.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc is -1 with its low two bits cleared, so it matches only when both keys were read.
    return if (mask0 == 0xfffffffc.toInt()) {
      DirectStartRequest(
          peer_code,
          peer_account_id
      )
    } else {
      // With {"peer_code":"a"}, mask0 is 0xfffffffe. Bit 1 is still set, so the defaults
      // constructor fills peer_account_id with its default of null.
      val localConstructor: Constructor<DirectStartRequest> =
          this.constructorRef ?:
              DirectStartRequest::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // The final null fills the marker parameter that the defaults constructor requires.
      localConstructor.newInstance(
          peer_code,
          peer_account_id,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DirectStartRequest?) {
    // A null value is rejected instead of being written as a JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("peer_code")
    nullableStringAdapter.toJson(writer, value_.peer_code)
    writer.name("peer_account_id")
    nullableStringAdapter.toJson(writer, value_.peer_account_id)
    writer.endObject()
  }
}
