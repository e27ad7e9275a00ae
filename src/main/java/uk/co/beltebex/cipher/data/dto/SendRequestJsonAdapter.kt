/*
 * Converts SendRequest objects to and from JSON objects with the keys type, envelopes,
 * fanout_ciphertext and attachment_ids, and hands each value to an adapter obtained from the Moshi
 * instance. fromJson reads the keys in any order into local variables and records in a bitmask
 * which of them appeared. It then builds the object either directly or through a reflectively
 * found constructor that takes that mask. toJson writes all four keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SendRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SendRequest>() {
    /**
     * The index of each name here is the case number that selectName returns in fromJson, so
     * reordering these names requires reordering those cases.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "envelopes",
            "fanout_ciphertext", "attachment_ids")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "type")

    private val listOfEnvelopeInDtoAdapter: JsonAdapter<List<EnvelopeInDto>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, EnvelopeInDto::class.java),
            emptySet(), "envelopes")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "fanout_ciphertext")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "attachment_ids")

    @Volatile
    private var constructorRef: Constructor<SendRequest>? = null

    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("SendRequest").append(')') }

    override fun fromJson(reader: JsonReader): SendRequest {
        var type: String? = null
        var envelopes: List<EnvelopeInDto>? = null
        var fanout_ciphertext: String? = null
        var attachment_ids: List<String>? = null
        // Starts with all bits set; reading type, envelopes, fanout_ciphertext and attachment_ids
        // clears bit 0, 1, 2 and 3 respectively.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
                }
                0 -> {
                  type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                          reader)
                  mask0 = mask0 and 1.inv()
                }
                1 -> {
                  envelopes = listOfEnvelopeInDtoAdapter.fromJson(reader) ?:
                          throw Util.unexpectedNull("envelopes", "envelopes", reader)
                  mask0 = mask0 and 2.inv()
                }
                2 -> {
                  // An explicit JSON null is accepted here and still clears bit 2, so a null value
                  // counts as present, unlike an absent key.
                  fanout_ciphertext = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 4.inv()
                }
                3 -> {
                  attachment_ids = listOfStringAdapter.fromJson(reader) ?:
                          throw Util.unexpectedNull("attachment_ids", "attachment_ids", reader)
                  mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // -16 is -1 with its low four bits cleared, meaning all four keys were read. For example,
        // JSON without attachment_ids leaves mask0 at -8 (bit 3 still set), so the reflective
        // branch runs instead.
        if (mask0 == -16) {
          // All parameters with defaults are set, invoke the constructor directly
          return SendRequest(
              type = type as String,
              envelopes = envelopes as List<EnvelopeInDto>,
              fanout_ciphertext = fanout_ciphertext,
              attachment_ids = attachment_ids as List<String>
          )
        } else {
          // Reflectively invoke the synthetic defaults constructor
          @Suppress("UNCHECKED_CAST")
          val localConstructor: Constructor<SendRequest> = this.constructorRef ?:
              SendRequest::class.java.getDeclaredConstructor(String::class.java,
              List::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
          // The bits still set tell this constructor which of the four parameters were absent from
          // the JSON, and the trailing null fills the marker parameter.
          return localConstructor.newInstance(
              type,
              envelopes,
              fanout_ciphertext,
              attachment_ids,
              mask0,
              null
          )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SendRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("envelopes")
        listOfEnvelopeInDtoAdapter.toJson(writer, value_.envelopes)
        writer.name("fanout_ciphertext")
        // Whether a null fanout_ciphertext appears in the output depends on the writer's
        // serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.fanout_ciphertext)
        writer.name("attachment_ids")
        listOfStringAdapter.toJson(writer, value_.attachment_ids)
        writer.endObject()
    }
}
