/*
 * Converts ConversationSummaryDto to and from a JSON object with Moshi, using shared delegate
 * adapters per value type. fromJson reads each key into a local and skips unknown names. A bitmask
 * records which of the last seven keys appeared. If all seven appeared it calls the primary
 * constructor; otherwise it calls a cached default-argument constructor, so the absent ones take
 * their Kotlin defaults. toJson writes all twelve keys in a fixed order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConversationSummaryDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConversationSummaryDto>() {
  /**
   * The position of a key in this list is the index selectName returns, so each when branch in
   * fromJson must match it: id is 0 and folder_id is 11.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "name", "unread",
      "last_seq", "other_display_name", "avatar_url", "last_message_at", "notify_muted",
      "notify_muted_until", "archived", "folder_id")

  /**
   * One delegate serves every non-null String property; a JSON null read through it comes back as
   * null, and fromJson turns that into an error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "unread")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "last_seq")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "notify_muted")

  /**
   * Holds the reflective constructor after its first lookup; volatile so other threads see the
   * stored reference, and two threads racing only repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ConversationSummaryDto>? = null

  /**
   * 44 is the exact length: 21 for the prefix, 22 for the class name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("ConversationSummaryDto").append(')')
  }

  override fun fromJson(reader: JsonReader): ConversationSummaryDto {
    var id: String? = null
    var type: String? = null
    var name: String? = null
    var unread: Int? = null
    var last_seq: Long? = null
    var other_display_name: String? = null
    var avatar_url: String? = null
    var last_message_at: String? = null
    // Starts as false, not null, so the Boolean cast and the reflective call always get a value;
    // when the key is absent, its mask bit makes the constructor use the declared default instead.
    var notify_muted: Boolean? = false
    var notify_muted_until: String? = null
    var archived: Boolean? = false
    var folder_id: String? = null
    // Bit n stands for constructor parameter n and starts set, meaning use the default; bits 5 to
    // 11 are cleared as their keys are read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        2 -> name = nullableStringAdapter.fromJson(reader)
        3 -> unread = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unread", "unread",
            reader)
        4 -> last_seq = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("last_seq",
            "last_seq", reader)
        5 -> {
          other_display_name = nullableStringAdapter.fromJson(reader)
          // Clears bit 5 (0x20), the position of other_display_name among the parameters; the
          // following branches clear bits 6 to 11 the same way.
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          avatar_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          last_message_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          notify_muted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notify_muted",
              "notify_muted", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          notify_muted_until = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          archived = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("archived",
              "archived", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          folder_id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff01f has every bit set except 5 to 11, so equality means all seven optional keys were
    // read; with only folder_id missing, mask0 is 0xfffff81f and the else branch runs.
    if (mask0 == 0xfffff01f.toInt()) {
      // Required keys are checked only after the whole object is read, so an absent key fails with
      // missingProperty, while an explicit null has already failed with unexpectedNull.
      return ConversationSummaryDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        name = name,
        unread = unread ?: throw Util.missingProperty("unread", "unread", reader),
        last_seq = last_seq ?: throw Util.missingProperty("last_seq", "last_seq", reader),
        other_display_name = other_display_name,
        avatar_url = avatar_url,
        last_message_at = last_message_at,
        notify_muted = notify_muted as Boolean,
        notify_muted_until = notify_muted_until,
        archived = archived as Boolean,
        folder_id = folder_id
      )
    } else {
      // The parameter types mirror the default-argument constructor: the twelve properties, then
      // the Int mask and the marker type, so this list must change whenever the DTO's properties
      // do.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ConversationSummaryDto> = this.constructorRef ?:
          ConversationSummaryDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.java, Long::class.java,
          String::class.java, String::class.java, String::class.java, Boolean::class.java,
          String::class.java, Boolean::class.java, String::class.java, Int::class.java,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          type ?: throw Util.missingProperty("type", "type", reader),
          name,
          unread ?: throw Util.missingProperty("unread", "unread", reader),
          last_seq ?: throw Util.missingProperty("last_seq", "last_seq", reader),
          other_display_name,
          avatar_url,
          last_message_at,
          notify_muted,
          notify_muted_until,
          archived,
          folder_id,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  /**
   * Writes keys in the same order as options; for a null optional value, the writer's
   * serializeNulls setting decides whether the name is written with null or dropped.
   */
  override fun toJson(writer: JsonWriter, value_: ConversationSummaryDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("unread")
    intAdapter.toJson(writer, value_.unread)
    writer.name("last_seq")
    longAdapter.toJson(writer, value_.last_seq)
    writer.name("other_display_name")
    nullableStringAdapter.toJson(writer, value_.other_display_name)
    writer.name("avatar_url")
    nullableStringAdapter.toJson(writer, value_.avatar_url)
    writer.name("last_message_at")
    nullableStringAdapter.toJson(writer, value_.last_message_at)
    writer.name("notify_muted")
    booleanAdapter.toJson(writer, value_.notify_muted)
    writer.name("notify_muted_until")
    nullableStringAdapter.toJson(writer, value_.notify_muted_until)
    writer.name("archived")
    booleanAdapter.toJson(writer, value_.archived)
    writer.name("folder_id")
    nullableStringAdapter.toJson(writer, value_.folder_id)
    writer.endObject()
  }
}
