/*
 * Converts CallInvitePayload to and from JSON by hand. A name table maps keys to indices, and
 * per-type adapters read and write each field. While reading, fields build up in nullable locals
 * as keys appear in any order. The required fields are checked only after the object closes.
 * caller_name may be null or absent.
 */
package uk.co.beltebex.cipher.messaging.call

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

// Moshi adapter for CallInvitePayload; caller_name is optional, all other
// fields are required and non-null.
class CallInvitePayloadJsonAdapter(moshi: Moshi) : JsonAdapter<CallInvitePayload>() {

    /**
     * The order here sets the indices that selectName returns, and fromJson's when branches 0
     * through 4 depend on it.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("call_id", "conversation_id", "key", "video", "caller_name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "call_id")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "video")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "caller_name")

    override fun fromJson(reader: JsonReader): CallInvitePayload {
        var callId: String? = null
        var conversationId: String? = null
        var key: String? = null
        var video: Boolean? = null
        var callerName: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears more than once, the last value wins. A required key with an
            // explicit JSON null fails at once through unexpectedNull.
            when (reader.selectName(options)) {
                0 -> callId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("call_id", "call_id", reader)
                1 -> conversationId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("conversation_id", "conversation_id", reader)
                2 -> key = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("key", "key", reader)
                3 -> video = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("video", "video", reader)
                4 -> callerName = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A required key that was never seen throws missingProperty here. For example,
        // {"call_id":"a"} fails on conversation_id.
        return CallInvitePayload(
            callId ?: throw Util.missingProperty("call_id", "call_id", reader),
            conversationId ?: throw Util.missingProperty("conversation_id", "conversation_id", reader),
            key ?: throw Util.missingProperty("key", "key", reader),
            video ?: throw Util.missingProperty("video", "video", reader),
            callerName,
        )
    }

    override fun toJson(writer: JsonWriter, value: CallInvitePayload?) {
        // This adapter does not accept a null payload. Callers that need one wrap it with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("call_id")
        stringAdapter.toJson(writer, value.call_id)
        writer.name("conversation_id")
        stringAdapter.toJson(writer, value.conversation_id)
        writer.name("key")
        stringAdapter.toJson(writer, value.key)
        writer.name("video")
        booleanAdapter.toJson(writer, value.video)
        // caller_name is written even when it is null. Whether the null actually appears depends
        // on the writer's serializeNulls setting.
        writer.name("caller_name")
        nullableStringAdapter.toJson(writer, value.caller_name)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CallInvitePayload)"
}
