/*
 * Reads and writes KyberPrekeyDto as a JSON object with keys key_id, public_key and signature.
 * fromJson walks the object once and maps each key through options to a branch index. Each value
 * is decoded with the int or string adapter taken from Moshi at construction, and unknown keys are
 * skipped. All three fields are required: a JSON null throws as soon as it is read, and an absent
 * key throws after endObject. toJson emits the three keys in the same order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [KyberPrekeyDto].
 */
class KyberPrekeyDtoJsonAdapter(moshi: Moshi) : JsonAdapter<KyberPrekeyDto>() {
    private val options = JsonReader.Options.of("key_id", "public_key", "signature")
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "key_id")
    /**
     * One string adapter decodes both the public_key and signature values.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "public_key")

    override fun fromJson(reader: JsonReader): KyberPrekeyDto {
        var keyId: Int? = null
        var publicKey: String? = null
        var signature: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Decoded by intAdapter, so a key_id like 1.5 or one beyond Int range makes the
                // read throw instead of being rounded.
                0 -> keyId = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("key_id", "key_id", reader)
                1 -> publicKey = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("public_key", "public_key", reader)
                2 -> signature = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("signature", "signature", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return KyberPrekeyDto(
            key_id = keyId ?: throw Util.missingProperty("key_id", "key_id", reader),
            public_key = publicKey ?: throw Util.missingProperty("public_key", "public_key", reader),
            signature = signature ?: throw Util.missingProperty("signature", "signature", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: KyberPrekeyDto?) {
        // Null is rejected here; callers that want null output must wrap the adapter with
        // nullSafe().
        val v = value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("key_id"); intAdapter.toJson(writer, v.key_id)
        writer.name("public_key"); stringAdapter.toJson(writer, v.public_key)
        writer.name("signature"); stringAdapter.toJson(writer, v.signature)
        writer.endObject()
    }

    override fun toString(): String = buildString(36) { append("GeneratedJsonAdapter(").append("KyberPrekeyDto").append(')') }
}
