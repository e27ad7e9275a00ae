/*
 * Converts SetFolderRequest to and from a JSON object holding a single optional folder_id key.
 * Because the field is nullable, fromJson never fails on a missing or null folder_id, and it skips
 * unknown keys.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SetFolderRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SetFolderRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("folder_id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "folder_id")

    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("SetFolderRequest").append(')') }

    override fun fromJson(reader: JsonReader): SetFolderRequest {
        var folder_id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
                }
                // An absent key and an explicit null both leave folder_id null, so the two cannot
                // be told apart after parsing.
                0 -> folder_id = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return SetFolderRequest(
            folder_id = folder_id
        )
    }

    override fun toJson(writer: JsonWriter, value_: SetFolderRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("folder_id")
        // A null folder_id is passed to the writer as null; whether it then appears in the output
        // depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.folder_id)
        writer.endObject()
    }
}
