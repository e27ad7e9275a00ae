/*
 * Converts FetchedMessageDto to and from JSON one key at a time. fromJson collects each known
 * field into a nullable local, skips unknown keys, and builds the DTO only after the closing
 * brace, so keys may arrive in any order. A JSON null for any field other than expires_at throws
 * at once, and a required key that never appears throws after the object ends. toJson writes all
 * ten keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

public class FetchedMessageDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FetchedMessageDto>() {
  /**
   * selectName returns the index of the matched name in this list, so the when branches in
   * fromJson depend on this exact order; -1 means an unlisted key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("envelope_id", "message_id", "seq",
      "conversation_id", "sender_account_id", "sender_device_id", "type", "created_at", "expires_at",
      "ciphertext")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
      "envelope_id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType, emptySet(),
      "seq")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "expires_at")

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("FetchedMessageDto").append(')') }

  public override fun fromJson(reader: JsonReader): FetchedMessageDto {
    // Each local stays null until its key is read, which is how an absent required key is detected
    // after the loop; seq is a boxed Long for the same reason.
    var envelope_id: String? = null
    var message_id: String? = null
    var seq: Long? = null
    var conversation_id: String? = null
    var sender_account_id: String? = null
    var sender_device_id: String? = null
    var type: String? = null
    var created_at: String? = null
    var expires_at: String? = null
    var ciphertext: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key that is present but holds JSON null throws unexpectedNull here, naming the field;
        // this is kept apart from an absent key, which is reported below.
        0 -> envelope_id = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("envelope_id", "envelope_id", reader)
        1 -> message_id = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("message_id", "message_id", reader)
        2 -> seq = longAdapter.fromJson(reader)
            ?: throw unexpectedNull("seq", "seq", reader)
        3 -> conversation_id = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("conversation_id", "conversation_id", reader)
        4 -> sender_account_id = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("sender_account_id", "sender_account_id", reader)
        5 -> sender_device_id = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("sender_device_id", "sender_device_id", reader)
        6 -> type = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("type", "type", reader)
        7 -> created_at = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("created_at", "created_at", reader)
        // expires_at is the one nullable field, so a JSON null or a missing key both leave it null
        // without error.
        8 -> expires_at = nullableStringAdapter.fromJson(reader)
        9 -> ciphertext = stringAdapter.fromJson(reader)
            ?: throw unexpectedNull("ciphertext", "ciphertext", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested object or array, so the
          // reader lands on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required fields still null here were never present; missingProperty reports the first of
    // them in argument order, e.g. an object lacking both seq and type fails on seq.
    return FetchedMessageDto(
      envelope_id = envelope_id ?: throw missingProperty("envelope_id", "envelope_id", reader),
      message_id = message_id ?: throw missingProperty("message_id", "message_id", reader),
      seq = seq ?: throw missingProperty("seq", "seq", reader),
      conversation_id = conversation_id ?: throw missingProperty("conversation_id", "conversation_id", reader),
      sender_account_id = sender_account_id ?: throw missingProperty("sender_account_id", "sender_account_id",
          reader),
      sender_device_id = sender_device_id ?: throw missingProperty("sender_device_id", "sender_device_id",
          reader),
      type = type ?: throw missingProperty("type", "type", reader),
      created_at = created_at ?: throw missingProperty("created_at", "created_at", reader),
      expires_at = expires_at,
      ciphertext = ciphertext ?: throw missingProperty("ciphertext", "ciphertext", reader),
    )
  }

  public override fun toJson(writer: JsonWriter, value_: FetchedMessageDto?) {
    // Null top-level values must be handled by wrapping with nullSafe(); this adapter refuses
    // them.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("envelope_id")
    stringAdapter.toJson(writer, value_.envelope_id)
    writer.name("message_id")
    stringAdapter.toJson(writer, value_.message_id)
    writer.name("seq")
    longAdapter.toJson(writer, value_.seq)
    writer.name("conversation_id")
    stringAdapter.toJson(writer, value_.conversation_id)
    writer.name("sender_account_id")
    stringAdapter.toJson(writer, value_.sender_account_id)
    writer.name("sender_device_id")
    stringAdapter.toJson(writer, value_.sender_device_id)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("created_at")
    stringAdapter.toJson(writer, value_.created_at)
    // The expires_at name is always written; whether a null value survives into the output depends
    // on the writer's serializeNulls setting.
    writer.name("expires_at")
    nullableStringAdapter.toJson(writer, value_.expires_at)
    writer.name("ciphertext")
    stringAdapter.toJson(writer, value_.ciphertext)
    writer.endObject()
  }
}
