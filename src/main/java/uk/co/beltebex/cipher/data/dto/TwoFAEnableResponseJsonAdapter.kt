/*
 * Reads and writes TwoFAEnableResponse as a JSON object whose backup_codes key holds an array of
 * strings. fromJson stores the decoded list, ignores unknown keys and requires the list once the
 * object closes; toJson writes the list back under the same key.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TwoFAEnableResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TwoFAEnableResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("backup_codes")

  /**
   * The parameterized type List<String> makes Moshi supply a list adapter that decodes each array
   * element as a String.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "backup_codes")

  /**
   * 41 = 21 prefix chars + 19 for the class name + 1 for the parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("TwoFAEnableResponse").append(')') }

  override fun fromJson(reader: JsonReader): TwoFAEnableResponse {
    var backupCodes: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> backupCodes = listOfStringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("backup_codes", "backup_codes", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty array passes and yields an empty list; only a missing key throws here.
    return TwoFAEnableResponse(
        backup_codes = backupCodes ?: throw Util.missingProperty("backup_codes", "backup_codes",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TwoFAEnableResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("backup_codes")
    listOfStringAdapter.toJson(writer, value_.backup_codes)
    writer.endObject()
  }
}
