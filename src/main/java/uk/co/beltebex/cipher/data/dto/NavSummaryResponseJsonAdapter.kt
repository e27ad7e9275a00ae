/*
 * Reads and writes the nav summary object, whose one field is an optional count. A missing key or
 * an explicit null leaves the count null, and unknown names are skipped, so an empty object reads
 * as a summary with no count.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NavSummaryResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NavSummaryResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("pending_friend_requests")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "pending_friend_requests")

  /**
   * The capacity 40 is the exact length of the text: 21 for the prefix, 18 for the type name and 1
   * for the closing bracket.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("NavSummaryResponse").append(')') }

  override fun fromJson(reader: JsonReader): NavSummaryResponse {
    var pending_friend_requests: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> pending_friend_requests = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return NavSummaryResponse(
        pending_friend_requests = pending_friend_requests
    )
  }

  override fun toJson(writer: JsonWriter, value_: NavSummaryResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pending_friend_requests")
    // The key is written even when the count is null, so the output always contains it.
    nullableIntAdapter.toJson(writer, value_.pending_friend_requests)
    writer.endObject()
  }
}
