/*
 * Reads and writes PrekeyRefill as a JSON object with two list fields, each handled by a Moshi
 * list adapter for its element type. fromJson records in the bit mask mask0 which fields were
 * present. It then builds the object through the plain constructor when both fields arrived.
 * Otherwise it uses Kotlin's synthetic default-arguments constructor, found by reflection and
 * cached in constructorRef, so absent fields get their declared empty-list defaults.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PrekeyRefillJsonAdapter(moshi: Moshi): JsonAdapter<PrekeyRefill>() {

  private val options: JsonReader.Options = JsonReader.Options.of("one_time_prekeys", "one_time_kyber_prekeys")

  private val listOfOneTimePrekeyDtoAdapter: JsonAdapter<List<OneTimePrekeyDto>> =
      moshi.adapter<List<OneTimePrekeyDto>>(Types.newParameterizedType(List::class.java,
      OneTimePrekeyDto::class.java), emptySet(), "one_time_prekeys")

  private val listOfKyberPrekeyDtoAdapter: JsonAdapter<List<KyberPrekeyDto>> =
      moshi.adapter<List<KyberPrekeyDto>>(Types.newParameterizedType(List::class.java,
      KyberPrekeyDto::class.java), emptySet(), "one_time_kyber_prekeys")

  @Volatile
  private var constructorRef: Constructor<PrekeyRefill>? = null

  override fun toString(): String = "GeneratedJsonAdapter(PrekeyRefill)"

  override fun fromJson(reader: JsonReader): PrekeyRefill {
    var oneTimePrekeys: List<OneTimePrekeyDto>? = null
    var oneTimeKyberPrekeys: List<KyberPrekeyDto>? = null
    // All bits start set. Bit 0 stands for one_time_prekeys and bit 1 for one_time_kyber_prekeys,
    // and each bit is cleared once its field is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          oneTimePrekeys = listOfOneTimePrekeyDtoAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("one_time_prekeys", "one_time_prekeys", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          oneTimeKyberPrekeys = listOfKyberPrekeyDtoAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("one_time_kyber_prekeys", "one_time_kyber_prekeys", reader)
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
    // 0xfffffffc means both low bits were cleared, so both lists are non-null and neither !! can
    // fail.
    return if (mask0 == 0xfffffffc.toInt()) {
      PrekeyRefill(
        one_time_prekeys = oneTimePrekeys!!,
        one_time_kyber_prekeys = oneTimeKyberPrekeys!!
      )
    } else {
      val localConstructor: Constructor<PrekeyRefill> = this.constructorRef ?:
          PrekeyRefill::class.java.getDeclaredConstructor(List::class.java, List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Set bits tell the constructor which parameters take their defaults. For example, if only
      // one_time_prekeys is present, mask0 is 0xfffffffe, so the Kotlin list becomes emptyList and
      // the null passed for it is ignored; the trailing null fills the marker parameter.
      localConstructor.newInstance(
          oneTimePrekeys,
          oneTimeKyberPrekeys,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PrekeyRefill?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("one_time_prekeys")
    listOfOneTimePrekeyDtoAdapter.toJson(writer, value_.one_time_prekeys)
    writer.name("one_time_kyber_prekeys")
    listOfKyberPrekeyDtoAdapter.toJson(writer, value_.one_time_kyber_prekeys)
    writer.endObject()
  }
}
