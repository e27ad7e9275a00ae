/*
 * Converts between JSON objects and VerifyEmailCodeRequest using Moshi. fromJson reads the four
 * keys in any order and requires email and code to be present and non-null. It records in a bit
 * mask which of the two optional keys appeared. When both appeared it calls the primary
 * constructor; otherwise it calls a reflected constructor that takes the mask, so the class's own
 * defaults fill the absent fields. toJson writes all four keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

@Suppress("UNCHECKED_CAST")
class VerifyEmailCodeRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<VerifyEmailCodeRequest>() {
    /**
     * Key order sets the indices that selectName returns: 0 email, 1 code, 2 device_name, 3
     * client_device_id; reordering these keys requires changing the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "email", "code", "device_name", "client_device_id"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "email"
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "device_name"
    )

    @Volatile
    private var constructorRef: Constructor<VerifyEmailCodeRequest>? = null

    override fun fromJson(reader: JsonReader): VerifyEmailCodeRequest {
        // All bits start set, and a set bit tells the defaulting constructor to use the default
        // for that parameter. Only bits 2 and 3 are ever cleared, by device_name and
        // client_device_id.
        var mask = -1
        var email: String? = null
        var code: String? = null
        var deviceName: String? = null
        var clientDeviceId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    email = stringAdapter.fromJson(reader)
                    // An explicit JSON null fails here with unexpectedNull, while an absent key
                    // fails later with missingProperty.
                    if (email == null) throw Util.unexpectedNull(
                        "email", "email", reader
                    )
                }
                1 -> {
                    code = stringAdapter.fromJson(reader)
                    if (code == null) throw Util.unexpectedNull(
                        "code", "code", reader
                    )
                }
                2 -> {
                    // An explicit JSON null still clears the bit, so null is passed instead of the
                    // default; for example, when only device_name is present the mask ends as
                    // ~0x4, with bit 3 still set.
                    deviceName = nullableStringAdapter.fromJson(reader); mask = mask and 0x4.inv()
                }
                3 -> {
                    clientDeviceId = nullableStringAdapter.fromJson(reader); mask = mask and 0x8.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // both optional fields present: use the primary constructor
        if (mask == 0xc.inv()) {
            if (email == null) throw Util.missingProperty("email", "email", reader)
            if (code == null) throw Util.missingProperty("code", "code", reader)
            return VerifyEmailCodeRequest(email, code, deviceName, clientDeviceId)
        }
        // The reflective lookup runs only until constructorRef is filled, and every later call
        // reuses the cached constructor.
        val ctor = constructorRef ?: VerifyEmailCodeRequest::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        if (email == null) throw Util.missingProperty("email", "email", reader)
        if (code == null) throw Util.missingProperty("code", "code", reader)
        return ctor.newInstance(email, code, deviceName, clientDeviceId, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: VerifyEmailCodeRequest?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("email"); stringAdapter.toJson(writer, value_.email)
        writer.name("code"); stringAdapter.toJson(writer, value_.code)
        writer.name("device_name"); nullableStringAdapter.toJson(writer, value_.device_name)
        writer.name("client_device_id"); nullableStringAdapter.toJson(writer, value_.client_device_id)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(VerifyEmailCodeRequest)"
}
