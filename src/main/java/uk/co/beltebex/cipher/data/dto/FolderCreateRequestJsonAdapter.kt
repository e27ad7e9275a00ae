/*
 * Converts FolderCreateRequest to and from a JSON object whose only recognised key is name,
 * skipping any others. The name is required: a JSON null fails while reading that key, an absent
 * key fails once the object has been closed, and toJson refuses a null request.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

public class FolderCreateRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FolderCreateRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
      "name")

  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("FolderCreateRequest").append(')') }

  public override fun fromJson(reader: JsonReader): FolderCreateRequest {
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Index 0 is name, the only entry in options; a JSON null here throws unexpectedNull
        // instead of leaving the local unset.
        0 -> name = stringAdapter.fromJson(reader) ?: throw unexpectedNull("name", "name", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // name is still null only if the key never appeared, e.g. reading {} throws missingProperty
    // here.
    return FolderCreateRequest(
      name = name ?: throw missingProperty("name", "name", reader),
    )
  }

  public override fun toJson(writer: JsonWriter, value_: FolderCreateRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
