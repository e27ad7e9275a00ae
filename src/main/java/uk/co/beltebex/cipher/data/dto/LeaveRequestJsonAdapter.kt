/*
 * Reads and writes LeaveRequest as a JSON object with one optional key, new_owner_account_id.
 * fromJson records in mask whether that key was seen. If it was, it calls the normal constructor
 * with the value read, which may be JSON null. If not, it calls the default-argument constructor
 * through reflection so the declared default applies; that constructor is looked up on first need
 * and cached in constructorRef. toJson always writes the key, as null when the field is null.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [LeaveRequest].
 *
 * When new_owner_account_id is absent from the JSON, the object is built
 * through the synthetic default-argument constructor so the Kotlin default
 * (null) applies.
 */
class LeaveRequestJsonAdapter(moshi: Moshi) : JsonAdapter<LeaveRequest>() {
    private val options = JsonReader.Options.of("new_owner_account_id")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "new_owner_account_id")

    /**
     * Volatile so a constructor cached by one thread is seen by others; a race only repeats the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LeaveRequest>? = null

    override fun fromJson(reader: JsonReader): LeaveRequest {
        var newOwnerId: String? = null
        // -1 sets bit 0, telling the default constructor to use the default for the first
        // parameter.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    newOwnerId = nullableStringAdapter.fromJson(reader)
                    // clear bit 0: the field was present, so no default is needed
                    mask = -2
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        if (mask == -2) {
            return LeaveRequest(newOwnerId)
        }
        var ctor = constructorRef
        if (ctor == null) {
            @Suppress("UNCHECKED_CAST")
            ctor = LeaveRequest::class.java.getDeclaredConstructor(
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
            ) as Constructor<LeaveRequest>
            constructorRef = ctor
        }
        return ctor.newInstance(newOwnerId, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: LeaveRequest?) {
        val v = value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("new_owner_account_id"); nullableStringAdapter.toJson(writer, v.new_owner_account_id)
        writer.endObject()
    }

    override fun toString(): String = buildString(34) { append("GeneratedJsonAdapter(").append("LeaveRequest").append(')') }
}
