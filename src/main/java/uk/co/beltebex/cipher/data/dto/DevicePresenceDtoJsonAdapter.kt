/*
 * Converts DevicePresenceDto to and from a JSON object with the keys device_id and online.
 * fromJson collects both keys in any order, skipping others, and throws if either is null or
 * absent. toJson writes both keys and rejects a null value. Neither property has a default, so no
 * mask or reflective constructor is needed and the constructor is called directly.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class DevicePresenceDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DevicePresenceDto>() {
    /**
     * Index 0 is device_id and index 1 is online, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "online")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "device_id")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "online")

    override fun toString(): String = "GeneratedJsonAdapter(DevicePresenceDto)"

    override fun fromJson(reader: JsonReader): DevicePresenceDto {
        var device_id: String? = null
        var online: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> device_id = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull(
                                "device_id", "device_id", reader)
                // A null JSON value throws at once, and a repeated key keeps its last value.
                1 -> online = booleanAdapter.fromJson(reader) ?:
                        throw unexpectedNull("online",
                                "online", reader)
            }
        }
        reader.endObject()
        // Both fields are required, so a missing key throws missingProperty only after the whole
        // object has been read.
        return DevicePresenceDto(
                device_id = device_id ?:
                        throw missingProperty("device_id", "device_id", reader),
                online = online ?: throw missingProperty("online", "online", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DevicePresenceDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.device_id)
        writer.name("online")
        booleanAdapter.toJson(writer, value_.online)
        writer.endObject()
    }
}
