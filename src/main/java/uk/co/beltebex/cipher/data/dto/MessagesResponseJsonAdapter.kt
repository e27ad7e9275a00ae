/*
 * Reads and writes the JSON object for one page of messages, matching each name against a fixed
 * options list. Reading fills two locals, skips unknown names, and then builds the response,
 * throwing if messages is absent or null. next_cursor stays null when it is absent or null.
 * Writing emits both names every time, with next_cursor written as null when it has no value.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * messages is required and non-null. next_cursor may be null or absent.
 */
class MessagesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<MessagesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("messages", "next_cursor")

  private val listOfFetchedMessageDtoAdapter: JsonAdapter<List<FetchedMessageDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FetchedMessageDto::class.java),
      emptySet(), "messages")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "next_cursor")

  /**
   * The capacity 38 is the exact length of the text: 21 for the prefix, 16 for the type name and 1
   * for the closing bracket.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("MessagesResponse").append(')') }

  override fun fromJson(reader: JsonReader): MessagesResponse {
    var messages: List<FetchedMessageDto>? = null
    var next_cursor: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null is rejected here, while an absent key is caught after the loop, so
        // either error names the messages field.
        0 -> messages = listOfFetchedMessageDtoAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("messages", "messages", reader)
        // An explicit null and an absent key both leave next_cursor null, so callers cannot tell
        // them apart.
        1 -> next_cursor = nullableLongAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return MessagesResponse(
        messages = messages ?: throw Util.missingProperty("messages", "messages", reader),
        next_cursor = next_cursor
    )
  }

  override fun toJson(writer: JsonWriter, value_: MessagesResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("messages")
    listOfFetchedMessageDtoAdapter.toJson(writer, value_.messages)
    writer.name("next_cursor")
    nullableLongAdapter.toJson(writer, value_.next_cursor)
    writer.endObject()
  }
}
