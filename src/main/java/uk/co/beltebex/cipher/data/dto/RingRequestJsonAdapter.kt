/*
 * Reads and writes RingRequest as a JSON object with a required call_id string and a required
 * invites map of string keys to string values. fromJson collects both keys in any order, skips
 * unknown ones, and builds the object only once both have been seen with non-null values. toJson
 * writes call_id then invites.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class RingRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RingRequest>() {
  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("RingRequest").append(')')
    }

  private val options: JsonReader.Options = JsonReader.Options.of("call_id", "invites")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "call_id")

  /**
   * Asks Moshi for a Map<String, String> adapter, so each invites value is read as a JSON string.
   */
  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(kotlin.collections.Map::class.java,
      String::class.java, String::class.java), emptySet(), "invites")

  public override fun fromJson(reader: JsonReader): RingRequest {
    var call_id: String? = null
    var invites: Map<String, String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key repeated in the input overwrites the earlier value, and an explicit null throws
        // unexpectedNull rather than being stored.
        0 -> call_id = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("call_id", "call_id", reader)
        1 -> invites = mapOfStringStringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("invites", "invites", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys are caught here: missingProperty throws, for example for {"call_id":"a"} with no
    // invites.
    return RingRequest(
        call_id = call_id ?: throw Util.missingProperty("call_id", "call_id", reader),
        invites = invites ?: throw Util.missingProperty("invites", "invites", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: RingRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("call_id")
    stringAdapter.toJson(writer, value.call_id)
    writer.name("invites")
    mapOfStringStringAdapter.toJson(writer, value.invites)
    writer.endObject()
  }
}
