/*
 * Parses and writes DiscoveryCodeResponse as a JSON object with one required string key,
 * discovery_code. fromJson fails in two distinct ways: an explicit null value throws right away,
 * and a missing key throws once the object has been read.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DiscoveryCodeResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DiscoveryCodeResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("discovery_code")

  /**
   * The adapter is non-null, so a JSON null comes back as null and is caught by the elvis check
   * below.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "discovery_code")

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("DiscoveryCodeResponse").append(')') }

  override fun fromJson(reader: JsonReader): DiscoveryCodeResponse {
    var discovery_code: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null throws unexpectedNull, which names the field and the reader's path. If
        // the key is repeated, the last value wins.
        0 -> discovery_code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("discovery_code", "discovery_code", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This runs after endObject, so a missing key is reported only once the whole object has been
    // consumed.
    return DiscoveryCodeResponse(
        discovery_code = discovery_code ?: throw Util.missingProperty("discovery_code", "discovery_code", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DiscoveryCodeResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("discovery_code")
    // The value is non-null by type, so this always writes a string.
    stringAdapter.toJson(writer, value_.discovery_code)
    writer.endObject()
  }
}
