/*
 * Converts CallRecord objects to and from JSON objects through Moshi. fromJson matches keys by
 * their position in a name table and rejects nulls for the five non-null properties. It tracks in
 * a bit mask whether answeredAt, the only property with a default, appeared. It then calls the
 * plain constructor, or a cached reflected constructor that applies the default. toJson writes all
 * six properties in declaration order.
 */
package uk.co.beltebex.cipher.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CallRecordJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CallRecord>() {
    /**
     * The index of each name here is what selectName returns, so the order must stay aligned with
     * the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("callId", "video",
            "outcome", "startedAt", "answeredAt", "endedAt")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "callId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "video")

    /**
     * This delegate is shared by startedAt and endedAt; its null results are turned into errors in
     * fromJson.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "startedAt")

    /**
     * Only answeredAt uses this nullable delegate, so an explicit JSON null stays null instead of
     * failing.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType, emptySet(), "answeredAt")

    /**
     * The reflected constructor is looked up once, on the first record whose JSON lacks
     * answeredAt, and is then reused; a race between threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CallRecord>? = null

    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("CallRecord").append(')') }

    /**
     * Required properties that arrive as JSON null fail immediately, while absent ones fail only
     * after endObject; unknown keys are skipped and a repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): CallRecord {
        var callId: String? = null
        var video: Boolean? = null
        var outcome: String? = null
        var startedAt: Long? = null
        var answeredAt: Long? = null
        var endedAt: Long? = null
        // A bit is cleared for each defaulted property present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> callId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callId",
                        "callId", reader)
                1 -> video = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("video",
                        "video", reader)
                2 -> outcome = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("outcome",
                        "outcome", reader)
                3 -> startedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startedAt",
                        "startedAt", reader)
                4 -> {
                    answeredAt = nullableLongAdapter.fromJson(reader)
                    // 0x10 is bit 4, the position of answeredAt among the constructor parameters;
                    // clearing the bit on an explicit null passes that null through rather than
                    // the default.
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> endedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endedAt",
                        "endedAt", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With answeredAt present, the mask becomes -1 and 0x10.inv(), which equals 0x10.inv(). If
        // it is absent, the mask stays -1, so the reflective path runs and answeredAt takes its
        // declared default.
        if (mask0 == 0x10.inv()) {
            // Every defaulted property was present, so the primary constructor suffices.
            return CallRecord(
                callId = callId ?: throw Util.missingProperty("callId", "callId", reader),
                video = video ?: throw Util.missingProperty("video", "video", reader),
                outcome = outcome ?: throw Util.missingProperty("outcome", "outcome", reader),
                startedAt = startedAt ?: throw Util.missingProperty("startedAt", "startedAt",
                        reader),
                answeredAt = answeredAt,
                endedAt = endedAt ?: throw Util.missingProperty("endedAt", "endedAt", reader)
            )
        }
        // The types must mirror CallRecord's parameters (primitive boolean and long for video,
        // startedAt and endedAt, boxed Long for answeredAt), followed by the int mask and the
        // marker.
        val localConstructor: Constructor<CallRecord> = this.constructorRef
            ?: CallRecord::class.java.getDeclaredConstructor(String::class.java,
                    Boolean::class.javaPrimitiveType, String::class.java,
                    Long::class.javaPrimitiveType, Long::class.javaObjectType,
                    Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        // Required properties are checked again here, so a missing callId or endedAt fails on
        // whichever path is taken.
        return localConstructor.newInstance(
            callId ?: throw Util.missingProperty("callId", "callId", reader),
            video ?: throw Util.missingProperty("video", "video", reader),
            outcome ?: throw Util.missingProperty("outcome", "outcome", reader),
            startedAt ?: throw Util.missingProperty("startedAt", "startedAt", reader),
            answeredAt,
            endedAt ?: throw Util.missingProperty("endedAt", "endedAt", reader),
            mask0,
            null
        )
    }

    /**
     * Null records are refused; callers who need JSON null must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: CallRecord?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("callId")
        stringAdapter.toJson(writer, value_.callId)
        writer.name("video")
        booleanAdapter.toJson(writer, value_.video)
        writer.name("outcome")
        stringAdapter.toJson(writer, value_.outcome)
        writer.name("startedAt")
        longAdapter.toJson(writer, value_.startedAt)
        // A null answeredAt goes through the nullable delegate, and the writer's serializeNulls
        // setting decides whether the key is emitted.
        writer.name("answeredAt")
        nullableLongAdapter.toJson(writer, value_.answeredAt)
        writer.name("endedAt")
        longAdapter.toJson(writer, value_.endedAt)
        writer.endObject()
    }
}
