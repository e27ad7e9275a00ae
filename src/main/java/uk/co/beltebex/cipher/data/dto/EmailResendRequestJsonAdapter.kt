/*
 * Converts EmailResendRequest to and from a JSON object with a single required key, email.
 * fromJson rejects a null value as soon as it is read and rejects a missing key after the object
 * ends. toJson writes the email property back under the same key.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EmailResendRequestJsonAdapter(moshi: Moshi) : JsonAdapter<EmailResendRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("EmailResendRequest").append(')') }

  override fun fromJson(reader: JsonReader): EmailResendRequest {
    var email: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for email throws instead of yielding null, because the String adapter is
        // non-null.
        0 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unrecognised keys are consumed together with their values and otherwise ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If email never appeared, missingProperty throws with the reader's path. No default value is
    // used.
    return EmailResendRequest(
        email = email ?: throw Util.missingProperty("email", "email", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: EmailResendRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // The key name is written literally here and has to match the name held in options.
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.endObject()
  }
}
