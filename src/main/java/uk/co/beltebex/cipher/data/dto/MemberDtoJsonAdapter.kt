/*
 * Converts MemberDto to and from JSON, requiring account_id and role to be non-null strings while
 * the other four fields may be null. fromJson uses the bit mask mask0 to record which defaulted
 * parameters arrived. It then calls the constructor directly, or, when a default is needed, calls
 * Kotlin's synthetic defaults constructor, which is found by reflection and cached in
 * constructorRef. toJson writes all six keys in declaration order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress(
  "DEPRECATION",
  "ArrayInDataClass",
  "RedundantVisibilityModifier",
  "UNCHECKED_CAST",
  "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
)
public class MemberDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MemberDto>() {
  @Volatile
  private var constructorRef: Constructor<MemberDto>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("account_id", "display_name",
      "role", "nickname", "muted_until", "friendship_status")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "account_id")

  /**
   * Uses the same String type as stringAdapter but is typed nullable, so a JSON null is kept
   * instead of rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "display_name")

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("MemberDto").append(')') }

  public override fun fromJson(reader: JsonReader): MemberDto {
    // All bits start set, meaning every parameter uses its default; bit 4 stands for muted_until
    // and bit 5 for friendship_status, and a bit is cleared whenever its key appears, even with a
    // null value.
    var mask0 = -1
    var account_id: String? = null
    var display_name: String? = null
    var role: String? = null
    var nickname: String? = null
    var muted_until: String? = null
    var friendship_status: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          account_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account_id",
              "account_id", reader)
        }
        1 -> {
          display_name = nullableStringAdapter.fromJson(reader)
        }
        2 -> {
          role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role", reader)
        }
        3 -> {
          nickname = nullableStringAdapter.fromJson(reader)
        }
        4 -> {
          muted_until = nullableStringAdapter.fromJson(reader)
          // Mark muted_until as present so its default is not used.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          friendship_status = nullableStringAdapter.fromJson(reader)
          // Mark friendship_status as present so its default is not used.
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffcf is -1 with bits 4 and 5 cleared, meaning both muted_until and friendship_status
    // were read. If only muted_until appeared, mask0 is 0xffffffdf, so the else path runs and
    // friendship_status takes its default.
    if (mask0 == 0xffffffcf.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return MemberDto(
          account_id = account_id ?: throw Util.missingProperty("account_id", "account_id", reader),
          display_name = display_name,
          role = role ?: throw Util.missingProperty("role", "role", reader),
          nickname = nickname,
          muted_until = muted_until,
          friendship_status = friendship_status
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST", "RedundantSuppression")
      val constructor: Constructor<MemberDto> = this.constructorRef ?:
          MemberDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      // The trailing mask0 tells the synthetic constructor which defaults to apply, and null fills
      // the DefaultConstructorMarker slot; the required fields are still checked before the call.
      return constructor.newInstance(
          account_id ?: throw Util.missingProperty("account_id", "account_id", reader),
          display_name,
          role ?: throw Util.missingProperty("role", "role", reader),
          nickname,
          muted_until,
          friendship_status,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: MemberDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("account_id")
    stringAdapter.toJson(writer, value_.account_id)
    writer.name("display_name")
    nullableStringAdapter.toJson(writer, value_.display_name)
    writer.name("role")
    stringAdapter.toJson(writer, value_.role)
    writer.name("nickname")
    nullableStringAdapter.toJson(writer, value_.nickname)
    writer.name("muted_until")
    nullableStringAdapter.toJson(writer, value_.muted_until)
    writer.name("friendship_status")
    nullableStringAdapter.toJson(writer, value_.friendship_status)
    writer.endObject()
  }
}
