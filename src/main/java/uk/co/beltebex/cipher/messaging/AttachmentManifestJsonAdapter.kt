/*
 * Converts AttachmentManifest objects to and from JSON objects through Moshi. fromJson matches
 * each key against a fixed name table and decodes its value with a type-specific delegate adapter.
 * It records in a bit mask which of the five defaultable properties appeared. If all five
 * appeared, it builds the object with the plain constructor; otherwise it uses a cached reflected
 * constructor that applies the declared defaults. toJson writes all eleven properties in a fixed
 * order.
 */
package uk.co.beltebex.cipher.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AttachmentManifestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AttachmentManifest>() {
    /**
     * Each name's position is the index selectName returns, so this order must match the when
     * branches in fromJson; inserting or reordering a name shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("attachmentId",
            "mime", "fileName", "size", "keyB64", "ivB64", "durationMs", "width",
            "height", "viewOnce", "viewDurationMs")

    /**
     * One String delegate serves all five string properties, both when reading and when writing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "attachmentId")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "size")

    /**
     * The nullable delegates let a JSON null pass through as null for durationMs and
     * viewDurationMs, while nulls from the non-null delegates are turned into errors in fromJson.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType, emptySet(), "durationMs")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "width")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "viewOnce")

    @Volatile
    private var constructorRef: Constructor<AttachmentManifest>? = null

    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("AttachmentManifest").append(')') }

    /**
     * A required property that arrives as JSON null fails at once with Util.unexpectedNull, while
     * one that never arrives fails after the object closes with Util.missingProperty; a repeated
     * key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): AttachmentManifest {
        var attachmentId: String? = null
        var mime: String? = null
        var fileName: String? = null
        var size: Long? = null
        var keyB64: String? = null
        var ivB64: String? = null
        var durationMs: Long? = null
        var width: Int? = null
        var height: Int? = null
        var viewOnce: Boolean? = false
        var viewDurationMs: Long? = null
        // A bit is cleared for each defaulted property present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> attachmentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("attachmentId",
                        "attachmentId", reader)
                1 -> mime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mime",
                        "mime", reader)
                2 -> fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName",
                        "fileName", reader)
                3 -> size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size",
                        "size", reader)
                4 -> keyB64 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("keyB64",
                        "keyB64", reader)
                5 -> ivB64 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ivB64",
                        "ivB64", reader)
                6 -> {
                    durationMs = nullableLongAdapter.fromJson(reader)
                    // Bits 6 to 10 (0x40 to 0x400) line up with the constructor positions of
                    // durationMs through viewDurationMs; the bit is cleared even for an explicit
                    // null, so that null is kept rather than replaced by the default.
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    width = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    height = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    viewOnce = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("viewOnce",
                            "viewOnce", reader)
                    // The bit is cleared only after a non-null read, because a null viewOnce
                    // throws before the mask changes.
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    viewDurationMs = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask starts as all ones, and clearing 0x40, 0x80, 0x100, 0x200 and 0x400 leaves
        // exactly 0x7c0.inv(). If only durationMs and width appeared, the mask is 0xC0.inv(),
        // which differs, so the reflective path runs with the height, viewOnce and viewDurationMs
        // bits still set.
        if (mask0 == 0x7c0.inv()) {
            // Every defaulted property was present, so the primary constructor suffices.
            return AttachmentManifest(
                attachmentId = attachmentId ?: throw Util.missingProperty("attachmentId",
                        "attachmentId", reader),
                mime = mime ?: throw Util.missingProperty("mime", "mime", reader),
                fileName = fileName ?: throw Util.missingProperty("fileName", "fileName", reader),
                size = size ?: throw Util.missingProperty("size", "size", reader),
                keyB64 = keyB64 ?: throw Util.missingProperty("keyB64", "keyB64", reader),
                ivB64 = ivB64 ?: throw Util.missingProperty("ivB64", "ivB64", reader),
                durationMs = durationMs,
                width = width,
                height = height,
                viewOnce = viewOnce!!,
                viewDurationMs = viewDurationMs
            )
        }
        // The parameter types must match AttachmentManifest's declaration exactly: primitive long
        // and boolean for size and viewOnce, boxed types for the nullable properties, then the int
        // mask and the marker. Changing the data class's properties without updating this list
        // makes getDeclaredConstructor fail at runtime.
        val localConstructor: Constructor<AttachmentManifest> = this.constructorRef
            ?: AttachmentManifest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    String::class.java, String::class.java, Long::class.javaObjectType,
                    Int::class.javaObjectType, Int::class.javaObjectType,
                    Boolean::class.javaPrimitiveType, Long::class.javaObjectType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        // Each set bit in mask0 makes the constructor use that property's declared default instead
        // of the passed argument, and the trailing null fills the marker parameter; required
        // properties are checked here as well, so a missing one fails on this path too.
        return localConstructor.newInstance(
            attachmentId ?: throw Util.missingProperty("attachmentId", "attachmentId", reader),
            mime ?: throw Util.missingProperty("mime", "mime", reader),
            fileName ?: throw Util.missingProperty("fileName", "fileName", reader),
            size ?: throw Util.missingProperty("size", "size", reader),
            keyB64 ?: throw Util.missingProperty("keyB64", "keyB64", reader),
            ivB64 ?: throw Util.missingProperty("ivB64", "ivB64", reader),
            durationMs,
            width,
            height,
            viewOnce,
            viewDurationMs,
            mask0,
            null
        )
    }

    /**
     * Writing a null manifest is refused here, because only a nullSafe() wrapper can emit JSON
     * null for the whole value.
     */
    override fun toJson(writer: JsonWriter, value_: AttachmentManifest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("attachmentId")
        stringAdapter.toJson(writer, value_.attachmentId)
        writer.name("mime")
        stringAdapter.toJson(writer, value_.mime)
        writer.name("fileName")
        stringAdapter.toJson(writer, value_.fileName)
        writer.name("size")
        longAdapter.toJson(writer, value_.size)
        writer.name("keyB64")
        stringAdapter.toJson(writer, value_.keyB64)
        writer.name("ivB64")
        stringAdapter.toJson(writer, value_.ivB64)
        writer.name("durationMs")
        // Null optional values pass through the nullable delegates; whether the name then appears
        // with a null depends on the writer's serializeNulls setting.
        nullableLongAdapter.toJson(writer, value_.durationMs)
        writer.name("width")
        nullableIntAdapter.toJson(writer, value_.width)
        writer.name("height")
        nullableIntAdapter.toJson(writer, value_.height)
        writer.name("viewOnce")
        booleanAdapter.toJson(writer, value_.viewOnce)
        writer.name("viewDurationMs")
        nullableLongAdapter.toJson(writer, value_.viewDurationMs)
        writer.endObject()
    }
}
