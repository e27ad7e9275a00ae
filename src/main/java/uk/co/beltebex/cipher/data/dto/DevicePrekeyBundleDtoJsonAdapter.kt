/*
 * Converts DevicePrekeyBundleDto to and from JSON objects whose keys match its property names.
 * fromJson reads keys in any order into local holders and skips unknown keys. It then checks the
 * required fields and builds the object, using a bitmask to record which of the two defaulted
 * fields appeared. When both defaulted fields were read, it calls the constructor directly;
 * otherwise it reflectively calls Kotlin's synthetic defaults constructor, whose lookup is cached
 * in constructorRef. toJson writes all nine properties in declaration order and rejects a null
 * value.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class DevicePrekeyBundleDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DevicePrekeyBundleDto>() {
    /**
     * The key order here fixes the indices that selectName returns and that the when branches use,
     * from 0 for device_id to 8 for protocol_version. Moving a name means renumbering those
     * branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "registration_id",
        "identity_key", "signed_prekey_id", "signed_prekey_public", "signed_prekey_signature",
        "one_time_prekey", "kyber_prekey", "protocol_version")

    /**
     * One String adapter serves device_id, identity_key, signed_prekey_public and
     * signed_prekey_signature, for both reading and writing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "device_id")

    /**
     * Serves registration_id, signed_prekey_id and protocol_version.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "registration_id")

    private val nullableOneTimePrekeyDtoAdapter: JsonAdapter<OneTimePrekeyDto?> =
            moshi.adapter(OneTimePrekeyDto::class.java, emptySet(), "one_time_prekey")

    private val nullableKyberPrekeyDtoAdapter: JsonAdapter<KyberPrekeyDto?> =
            moshi.adapter(KyberPrekeyDto::class.java, emptySet(), "kyber_prekey")

    @Volatile
    private var constructorRef: Constructor<DevicePrekeyBundleDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(DevicePrekeyBundleDto)"

    override fun fromJson(reader: JsonReader): DevicePrekeyBundleDto {
        var device_id: String? = null
        var registration_id: Int? = null
        var identity_key: String? = null
        var signed_prekey_id: Int? = null
        var signed_prekey_public: String? = null
        var signed_prekey_signature: String? = null
        var one_time_prekey: OneTimePrekeyDto? = null
        var kyber_prekey: KyberPrekeyDto? = null
        // Placeholder only: if protocol_version is absent, its mask bit stays set and the defaults
        // constructor substitutes 1 for this 0.
        var protocol_version: Int = 0
        // Starts with all bits set. Bit 7 (kyber_prekey, parameter index 7) and bit 8
        // (protocol_version, index 8) are cleared once those keys are read, matching the parameter
        // positions the synthetic constructor tests.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // For an unknown key, both the name and its value are skipped, so extra fields
                    // do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                // A repeated key overwrites the earlier value. An explicit null for a required
                // field throws here, rather than later as a missing property.
                0 -> device_id = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull(
                                "device_id", "device_id", reader)
                1 -> registration_id = intAdapter.fromJson(reader) ?:
                        throw unexpectedNull(
                                "registration_id", "registration_id", reader)
                2 -> identity_key = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("identity_key", "identity_key",
                                reader)
                3 -> signed_prekey_id = intAdapter.fromJson(reader) ?:
                        throw unexpectedNull(
                                "signed_prekey_id", "signed_prekey_id", reader)
                4 -> signed_prekey_public = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull(
                                "signed_prekey_public", "signed_prekey_public", reader)
                5 -> signed_prekey_signature = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull(
                                "signed_prekey_signature", "signed_prekey_signature", reader)
                6 -> {
                    // No mask bit is touched: one_time_prekey has no default, so an absent key and
                    // an explicit null both leave it null.
                    one_time_prekey = nullableOneTimePrekeyDtoAdapter.fromJson(reader)
                }
                7 -> {
                    kyber_prekey = nullableKyberPrekeyDtoAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, since null matches the
                    // default anyway.
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    protocol_version = intAdapter.fromJson(reader) ?:
                            throw unexpectedNull(
                                    "protocol_version", "protocol_version", reader)
                    // Example: JSON holding kyber_prekey but not protocol_version ends with mask0
                    // = 0xffffff7f. That fails the test below, so the reflective path runs and the
                    // constructor fills in protocol_version = 1.
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe7f is -1 with bits 7 and 8 cleared, meaning both defaulted keys were present and
        // no default needs applying.
        if (mask0 == 0xfffffe7f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DevicePrekeyBundleDto(
                    device_id = device_id ?:
                            throw missingProperty("device_id", "device_id", reader),
                    registration_id = registration_id ?:
                            throw missingProperty("registration_id", "registration_id", reader),
                    identity_key = identity_key ?:
                            throw missingProperty("identity_key", "identity_key", reader),
                    signed_prekey_id = signed_prekey_id ?:
                            throw missingProperty("signed_prekey_id", "signed_prekey_id", reader),
                    signed_prekey_public = signed_prekey_public ?:
                            throw missingProperty(
                                    "signed_prekey_public", "signed_prekey_public", reader),
                    signed_prekey_signature = signed_prekey_signature ?:
                            throw missingProperty(
                                    "signed_prekey_signature", "signed_prekey_signature", reader),
                    one_time_prekey = one_time_prekey,
                    kyber_prekey = kyber_prekey,
                    protocol_version = protocol_version
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("RemoveExplicitTypeArguments")
            val localConstructor: Constructor<DevicePrekeyBundleDto> =
                this.constructorRef ?:
                DevicePrekeyBundleDto::class.java.getDeclaredConstructor(String::class.java,
                        Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                        String::class.java, String::class.java, OneTimePrekeyDto::class.java,
                        KyberPrekeyDto::class.java, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Stored so later calls skip the getDeclaredConstructor lookup. Its parameter
                    // types must list the nine properties in declaration order, then the Int mask
                    // and the marker, or the lookup fails.
                    this.constructorRef = it
                }
            // Required fields are still checked here. mask0 tells the constructor which defaulted
            // parameters to replace, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                 device_id ?: throw missingProperty("device_id", "device_id", reader),
                 registration_id ?: throw missingProperty("registration_id", "registration_id",
                        reader),
                 identity_key ?: throw missingProperty("identity_key", "identity_key", reader),
                 signed_prekey_id ?: throw missingProperty("signed_prekey_id", "signed_prekey_id",
                        reader),
                 signed_prekey_public ?: throw missingProperty("signed_prekey_public",
                        "signed_prekey_public", reader),
                 signed_prekey_signature ?: throw missingProperty("signed_prekey_signature",
                        "signed_prekey_signature", reader),
                 one_time_prekey,
                 kyber_prekey,
                 protocol_version,
                 mask0,
                 null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: DevicePrekeyBundleDto?) {
        // This adapter only writes present objects; writing a null value is left to a nullSafe()
        // wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, defaulted ones included, in declaration order; fromJson does
        // not depend on that order.
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.device_id)
        writer.name("registration_id")
        intAdapter.toJson(writer, value_.registration_id)
        writer.name("identity_key")
        stringAdapter.toJson(writer, value_.identity_key)
        writer.name("signed_prekey_id")
        intAdapter.toJson(writer, value_.signed_prekey_id)
        writer.name("signed_prekey_public")
        stringAdapter.toJson(writer, value_.signed_prekey_public)
        writer.name("signed_prekey_signature")
        stringAdapter.toJson(writer, value_.signed_prekey_signature)
        writer.name("one_time_prekey")
        nullableOneTimePrekeyDtoAdapter.toJson(writer, value_.one_time_prekey)
        writer.name("kyber_prekey")
        nullableKyberPrekeyDtoAdapter.toJson(writer, value_.kyber_prekey)
        writer.name("protocol_version")
        intAdapter.toJson(writer, value_.protocol_version)
        writer.endObject()
    }
}
