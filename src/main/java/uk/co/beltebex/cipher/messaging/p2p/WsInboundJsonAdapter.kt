/*
 * Converts WS frames between JSON and WsInbound using Moshi's streaming reader and writer.
 * fromJson reads names in any order into locals and marks in a bit mask which defaulted properties
 * appeared. It then builds the object through the plain constructor, or through the reflected and
 * cached Kotlin defaults constructor when some are absent.
 */
package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class `WsInboundJsonAdapter`(
    moshi: Moshi,
) : JsonAdapter<WsInbound>() {
    /**
     * selectName returns the index of a matched name in this list, 0 to 4, which the when branches
     * in fromJson depend on; any other name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "from_account",
        "from_device", "payload", "conversation_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "type")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "from_account")

    @Volatile
    private var constructorRef: Constructor<WsInbound>? = null

    public override fun fromJson(reader: JsonReader): WsInbound {
        var type: String? = null
        var from_account: String? = null
        var from_device: String? = null
        var payload: String? = null
        var conversation_id: String? = null
        // Starts with every bit set. Reading a name clears its bit, even when the value is a JSON
        // null: bit 1 for from_account, bit 2 for from_device, bit 3 for payload and bit 4 for
        // conversation_id. Bit 0 stays set because type has no default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for type fails here, while an absent type fails only after the
                    // whole object has been read.
                    type = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("type", "type", reader)
                }
                1 -> {
                    from_account = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    from_device = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    payload = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    conversation_id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // Unknown name, skip
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe1 is -1 with bits 1 to 4 cleared, so this holds only when all four optional
        // names appeared. With only type and payload, mask0 is 0xfffffff7, so the else branch runs
        // and the set bits 1, 2 and 4 give those three properties their null defaults.
        if (mask0 == 0xffffffe1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return WsInbound(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                from_account = from_account,
                from_device = from_device,
                payload = payload,
                conversation_id = conversation_id
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            return (this.constructorRef ?:
                    WsInbound::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }).newInstance(
                type ?: throw Util.missingProperty("type", "type", reader),
                from_account,
                from_device,
                payload,
                conversation_id,
                mask0,
                null
            )
        }
    }

    /**
     * Every property name is written, nulls included; Moshi's writer decides from its
     * serializeNulls setting whether a null pair reaches the output.
     */
    public override fun toJson(writer: JsonWriter, value_: WsInbound?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("from_account")
        nullableStringAdapter.toJson(writer, value_.from_account)
        writer.name("from_device")
        nullableStringAdapter.toJson(writer, value_.from_device)
        writer.name("payload")
        nullableStringAdapter.toJson(writer, value_.payload)
        writer.name("conversation_id")
        nullableStringAdapter.toJson(writer, value_.conversation_id)
        writer.endObject()
    }

    /**
     * The capacity 31 is the exact length of GeneratedJsonAdapter(WsInbound).
     */
    public override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("WsInbound").append(')')
    }
}
