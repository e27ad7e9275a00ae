/*
 * Converts outgoing signalling frames between JSON and WsSignalOut with Moshi's streaming API.
 * fromJson collects the three names into locals, requires type and to_device, and notes in a bit
 * mask whether payload appeared. It picks the plain constructor or the cached reflective defaults
 * constructor from that mask. toJson writes the properties in a fixed order.
 */
package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class `WsSignalOutJsonAdapter`(
    moshi: Moshi,
) : JsonAdapter<WsSignalOut>() {
    /**
     * The when branches in fromJson depend on this order: 0 is type, 1 is to_device, 2 is payload,
     * and -1 is any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "to_device", "payload")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "type")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "payload")

    @Volatile
    private var constructorRef: Constructor<WsSignalOut>? = null

    public override fun fromJson(reader: JsonReader): WsSignalOut {
        var type: String? = null
        var to_device: String? = null
        var payload: String? = null
        // Only bit 2, for payload, is ever cleared. type and to_device have no defaults, so a
        // missing one throws instead of changing the mask.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("type", "type", reader)
                }
                1 -> {
                    // A JSON null for to_device fails at once. An absent to_device fails only
                    // after endObject.
                    to_device = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("to_device", "to_device", reader)
                }
                2 -> {
                    payload = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffb is -1 with bit 2 cleared, which is true once payload was read, even as null.
        // Without payload, mask0 stays -1 and the defaults constructor sees bit 2 set, so payload
        // takes its null default.
        if (mask0 == 0xfffffffb.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return WsSignalOut(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                to_device = to_device ?: throw Util.missingProperty("to_device", "to_device",
                        reader),
                payload = payload
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            return (this.constructorRef ?:
                    WsSignalOut::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }).newInstance(
                type ?: throw Util.missingProperty("type", "type", reader),
                to_device ?: throw Util.missingProperty("to_device", "to_device", reader),
                payload,
                mask0,
                null
            )
        }
    }

    /**
     * All three names are written. A null payload reaches the output only if the writer serializes
     * nulls.
     */
    public override fun toJson(writer: JsonWriter, value_: WsSignalOut?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("to_device")
        stringAdapter.toJson(writer, value_.to_device)
        writer.name("payload")
        nullableStringAdapter.toJson(writer, value_.payload)
        writer.endObject()
    }

    /**
     * 33 is the exact length of GeneratedJsonAdapter(WsSignalOut).
     */
    public override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("WsSignalOut").append(')')
    }
}
