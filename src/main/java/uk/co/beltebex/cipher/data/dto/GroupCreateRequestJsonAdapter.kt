/*
 * Reads and writes GroupCreateRequest as a JSON object keyed name and member_account_ids. fromJson
 * matches each key to an index in options and decodes its value with the delegate adapter fetched
 * once from Moshi at construction. It skips any other key along with its value. The object is
 * built only after the closing brace, so a missing key fails at the end while a JSON null fails as
 * soon as it is read. toJson writes both keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [GroupCreateRequest].
 */
class GroupCreateRequestJsonAdapter(moshi: Moshi) : JsonAdapter<GroupCreateRequest>() {
    /**
     * Index order here fixes the when branches in fromJson: 0 is name, 1 is member_account_ids.
     */
    private val options = JsonReader.Options.of("name", "member_account_ids")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")
    private val listOfStringAdapter = moshi.adapter<List<String>>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "member_account_ids",
    )

    override fun fromJson(reader: JsonReader): GroupCreateRequest {
        var name: String? = null
        var members: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> members = listOfStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("member_account_ids", "member_account_ids", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Duplicate keys are not rejected; the last value read wins.
        return GroupCreateRequest(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            member_account_ids = members ?: throw Util.missingProperty("member_account_ids", "member_account_ids", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: GroupCreateRequest?) {
        // A null value is rejected rather than written as JSON null.
        val v = value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("name"); stringAdapter.toJson(writer, v.name)
        writer.name("member_account_ids"); listOfStringAdapter.toJson(writer, v.member_account_ids)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) { append("GeneratedJsonAdapter(").append("GroupCreateRequest").append(')') }
}
