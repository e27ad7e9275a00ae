/*
 * Converts MessagePayload to and from JSON with Moshi. fromJson matches each key against an
 * options table, records which fields appeared in a bitmask, then builds the payload with either
 * the plain constructor or a cached reflective constructor that fills in defaults. toJson writes
 * all five keys in a fixed order.
 */
package uk.co.beltebex.cipher.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessagePayloadJsonAdapter(moshi: Moshi) : JsonAdapter<MessagePayload>() {
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(), "v")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "kind")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            setOf(), "text")

    private val nullableAttachmentManifestAdapter: JsonAdapter<AttachmentManifest?> =
            moshi.adapter(AttachmentManifest::class.java, setOf(), "attachment")

    private val nullableCallRecordAdapter: JsonAdapter<CallRecord?> = moshi.adapter(CallRecord::class.java,
            setOf(), "call")

    /**
     * selectName returns each key's index in this list (v=0 through call=4), so the when branches
     * in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("v", "kind", "text",
            "attachment", "call")

    /**
     * Threads that race here each look up the same constructor, and the last one to finish stores
     * it.
     */
    @Volatile
    private var constructorRef: Constructor<MessagePayload>? = null

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("MessagePayload").append(')') }

    override fun fromJson(reader: JsonReader): MessagePayload {
        // Every bit starts set, and each key that is read clears its bit (v=0x1 up to call=0x10).
        // For JSON holding only kind and text, mask0 ends as -1 and ~0x2 and ~0x4 = -7, so v,
        // attachment and call keep their declared defaults.
        var mask0 = -1
        var v_: Int? = 0
        var kind_: String? = null
        var text_: String? = null
        var attachment_: AttachmentManifest? = null
        var call_: CallRecord? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for v or kind throws, while text, attachment and call
                    // accept null.
                    v_ = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("v", "v", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    kind_ = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("kind", "kind", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    text_ = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    attachment_ = nullableAttachmentManifestAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    call_ = nullableCallRecordAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                -1 -> {
                    // Keys outside the options table are skipped with their values, so extra
                    // fields do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All five fields were present: no defaults needed
        if (mask0 == 0x1f.inv()) {
            return MessagePayload(v = v_!!, kind = kind_!!, text = text_, attachment =
                    attachment_, call = call_)
        }
        // This constructor takes the five fields, then the mask and a marker argument, and uses
        // the default for every field whose bit is still set.
        val constructorRef = this.constructorRef ?:
                MessagePayload::class.java.getDeclaredConstructor(Int::class.java, String::class.java,
                String::class.java, AttachmentManifest::class.java, CallRecord::class.java,
                Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also{ this.constructorRef = it
                }
        // The placeholders in v_ and kind_ are ignored whenever their bits are still set.
        return constructorRef.newInstance(v_, kind_, text_, attachment_, call_, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: MessagePayload?) {
        // Nullable payloads must be written through nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("v")
        intAdapter.toJson(writer, value_.v)
        writer.name("kind")
        stringAdapter.toJson(writer, value_.kind)
        writer.name("text")
        nullableStringAdapter.toJson(writer, value_.text)
        writer.name("attachment")
        nullableAttachmentManifestAdapter.toJson(writer, value_.attachment)
        writer.name("call")
        nullableCallRecordAdapter.toJson(writer, value_.call)
        writer.endObject()
    }
}
