/*
 * Decodes and encodes P2pSignal JSON objects using Moshi. fromJson matches field names against a
 * fixed option list, reads each value with the adapter for its type, and tracks in a bitmask which
 * optional fields appeared. If every optional field appeared, it calls the primary constructor.
 * Otherwise it calls the defaults constructor through reflection and caches that constructor in a
 * volatile field for later calls. toJson writes all six properties in declaration order.
 */
package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/** Moshi adapter for [P2pSignal]. */
class P2pSignalJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<P2pSignal>() {
    public override fun toString(): String = "GeneratedJsonAdapter(P2pSignal)"

    /**
     * The position of each name here is the index that selectName returns, so this order must
     * match the cases in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "kind",
            "conversationId",
            "sdp",
            "sdpMid",
            "sdpMLineIndex",
            "candidate",
        )

    /**
     * Non-null adapter for kind and conversationId; a JSON null for either one fails at once in
     * fromJson.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "kind",
        )

    /**
     * One nullable adapter is shared by sdp, sdpMid and candidate.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "sdp",
        )

    /**
     * The boxed Integer type lets a JSON null decode to a null sdpMLineIndex.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(
            Int::class.javaObjectType,
            emptySet(),
            "sdpMLineIndex",
        )

    public override fun fromJson(reader: JsonReader): P2pSignal {
        var kind: String? = null
        var conversationId: String? = null
        var sdp: String? = null
        var sdpMid: String? = null
        var sdpMLineIndex: Int? = null
        var candidate: String? = null
        // Each bit from 2 to 5 starts set, meaning "absent, use the default", and is cleared when
        // sdp, sdpMid, sdpMLineIndex or candidate is read; bits 0 and 1 stay set because kind and
        // conversationId have no defaults.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    kind =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "kind",
                            "kind",
                            reader,
                        )
                }
                1 ->
                    conversationId =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "conversationId",
                            "conversationId",
                            reader,
                        )
                2 -> {
                    sdp = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null still clears the bit, so the value passed is null and
                    // the default is not used.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    sdpMid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    sdpMLineIndex = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    candidate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    // Unknown name, skip
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc3 is -1 with bits 2 to 5 cleared, so it matches only when all four optional
        // fields were read. For example, sdp alone gives 0xfffffffb, which takes the reflective
        // path with bits 3 to 5 still set.
        if (mask0 == 0xffffffc3.toInt()) {
            return P2pSignal(
                kind = kind ?: throw Util.missingProperty("kind", "kind", reader),
                conversationId = conversationId ?: throw Util.missingProperty("conversationId", "conversationId", reader),
                sdp = sdp,
                sdpMid = sdpMid,
                sdpMLineIndex = sdpMLineIndex,
                candidate = candidate,
            )
        } else {
            // If kind or conversationId was never read, missingProperty throws before any
            // constructor runs.
            @Suppress("UNCHECKED_CAST")
            return this.constructorRef?.newInstance(
                kind ?: throw Util.missingProperty("kind", "kind", reader),
                conversationId ?: throw Util.missingProperty("conversationId", "conversationId", reader),
                sdp,
                sdpMid,
                sdpMLineIndex,
                candidate,
                mask0,
                null,
            ) ?: run {
                // Synthetic constructor that fills in defaults for the fields absent from the JSON
                val constructorRef =
                    P2pSignal::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Int::class.javaObjectType,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    )
                // The constructor is stored after the first lookup, so later decodes skip the
                // reflection; two threads that race here only repeat the same lookup.
                this.constructorRef = constructorRef
                constructorRef.newInstance(
                    kind ?: throw Util.missingProperty("kind", "kind", reader),
                    conversationId ?: throw Util.missingProperty("conversationId", "conversationId", reader),
                    sdp,
                    sdpMid,
                    sdpMLineIndex,
                    candidate,
                    mask0,
                    null,
                )
            }
        }
    }

    public override fun toJson(writer: JsonWriter, value: P2pSignal?) {
        if (value == null) {
            // This adapter does not accept null; a caller that may pass null must wrap it with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("kind")
        stringAdapter.toJson(writer, value.kind)
        writer.name("conversationId")
        stringAdapter.toJson(writer, value.conversationId)
        writer.name("sdp")
        nullableStringAdapter.toJson(writer, value.sdp)
        writer.name("sdpMid")
        nullableStringAdapter.toJson(writer, value.sdpMid)
        writer.name("sdpMLineIndex")
        nullableIntAdapter.toJson(writer, value.sdpMLineIndex)
        writer.name("candidate")
        nullableStringAdapter.toJson(writer, value.candidate)
        writer.endObject()
    }

    /**
     * Volatile makes a constructor cached on one thread visible to decoders running on other
     * threads.
     */
    @Volatile
    private var constructorRef: Constructor<P2pSignal>? = null
}
