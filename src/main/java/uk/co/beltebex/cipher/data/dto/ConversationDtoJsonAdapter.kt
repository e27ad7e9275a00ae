/*
 * Converts ConversationDto to and from JSON with Moshi, using a per-type adapter obtained once in
 * the constructor for each property. Reading stores every property in a local variable, requires
 * the seven properties that have no defaults, and uses a bit mask to record which of the eight
 * defaulted properties (owner_account_id onward) were present. When all eight are present, the
 * primary constructor is called. Otherwise a cached reflective constructor receives the mask, so
 * ConversationDto's own defaults fill the gaps.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConversationDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConversationDto>() {
  /**
   * Each name's position here is the index that selectName returns, so the branches in fromJson
   * must keep the same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "name", "members",
      "disappearing_ttl", "pin_policy", "created_at", "owner_account_id", "notify_muted",
      "notify_muted_until", "muted_until", "archived", "has_wallpaper", "has_avatar", "avatar_url")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  private val listOfMemberDtoAdapter: JsonAdapter<List<MemberDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MemberDto::class.java), emptySet(),
      "members")

  /**
   * Uses the boxed Integer type so that a JSON null for disappearing_ttl becomes a null Int
   * instead of being rejected.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "disappearing_ttl")

  /**
   * Uses the primitive boolean type, so an explicit JSON null for notify_muted, archived,
   * has_wallpaper or has_avatar fails the read instead of becoming null.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "notify_muted")

  // Cached synthetic defaults constructor, looked up on first use.
  @Volatile
  private var constructorRef: Constructor<ConversationDto>? = null

  /**
   * Returns a fixed label naming the target type; the 37 is only the initial buffer capacity.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ConversationDto").append(')') }

  /**
   * An absent required property throws missingProperty after the loop ends, while an explicit null
   * for a non-null property throws unexpectedNull as soon as it is read.
   */
  override fun fromJson(reader: JsonReader): ConversationDto {
    var id: String? = null
    var type: String? = null
    var name: String? = null
    var members: List<MemberDto>? = null
    var disappearing_ttl: Int? = null
    var pin_policy: String? = null
    var created_at: String? = null
    var owner_account_id: String? = null
    // These false values are placeholders that keep the arguments non-null; for an absent key the
    // mask bit stays set, and the defaults constructor ignores the argument in favour of
    // ConversationDto's default.
    var notify_muted: Boolean? = false
    var notify_muted_until: String? = null
    var muted_until: String? = null
    var archived: Boolean? = false
    var has_wallpaper: Boolean? = false
    var has_avatar: Boolean? = false
    var avatar_url: String? = null
    // All bits start set, and reading a defaulted property clears the bit at its parameter
    // position (owner_account_id is bit 7, avatar_url is bit 14), so a bit that is still set means
    // use the default.
    var _mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        2 -> name = nullableStringAdapter.fromJson(reader)
        3 -> members = listOfMemberDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("members",
            "members", reader)
        4 -> disappearing_ttl = nullableIntAdapter.fromJson(reader)
        5 -> pin_policy = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pin_policy",
            "pin_policy", reader)
        6 -> created_at = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at",
            "created_at", reader)
        7 -> {
          owner_account_id = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value read is null, so an explicit null overrides the
          // default instead of falling back to it.
          _mask0 = _mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          notify_muted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notify_muted",
              "notify_muted", reader)
          _mask0 = _mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          notify_muted_until = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          muted_until = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          archived = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("archived",
              "archived", reader)
          _mask0 = _mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          has_wallpaper = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("has_wallpaper",
              "has_wallpaper", reader)
          _mask0 = _mask0 and 0xffffefff.toInt()
        }
        13 -> {
          has_avatar = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("has_avatar",
              "has_avatar", reader)
          _mask0 = _mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          avatar_url = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xffffbfff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys and their whole values, including nested objects, are discarded so that
          // extra keys do not fail the read.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffff807f is -1 with bits 7 through 14 cleared, which only happens when all eight defaulted
    // keys were seen. For example, a body missing "archived" leaves bit 11 set, which gives
    // 0xffff887f and takes the else branch.
    if (_mask0 == 0xffff807f.toInt()) {
      return ConversationDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        name = name,
        members = members ?: throw Util.missingProperty("members", "members", reader),
        disappearing_ttl = disappearing_ttl,
        pin_policy = pin_policy ?: throw Util.missingProperty("pin_policy", "pin_policy", reader),
        created_at = created_at ?: throw Util.missingProperty("created_at", "created_at", reader),
        owner_account_id = owner_account_id,
        notify_muted = notify_muted as Boolean,
        notify_muted_until = notify_muted_until,
        muted_until = muted_until,
        archived = archived as Boolean,
        has_wallpaper = has_wallpaper as Boolean,
        has_avatar = has_avatar as Boolean,
        avatar_url = avatar_url
      )
    } else {
      // The lookup lists the fifteen property types followed by an int for the mask and the marker
      // type; the result is stored for later calls, though two threads on first use may each
      // perform the lookup.
      val localConstructor: Constructor<ConversationDto> = this.constructorRef ?:
          ConversationDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, List::class.java, Int::class.javaObjectType, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The trailing null fills the marker parameter, and the mask tells the constructor which
      // arguments to replace with defaults.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          type ?: throw Util.missingProperty("type", "type", reader), name,
          members ?: throw Util.missingProperty("members", "members", reader), disappearing_ttl,
          pin_policy ?: throw Util.missingProperty("pin_policy", "pin_policy", reader),
          created_at ?: throw Util.missingProperty("created_at", "created_at", reader),
          owner_account_id, notify_muted, notify_muted_until, muted_until, archived,
          has_wallpaper, has_avatar, avatar_url, _mask0, null
      )
    }
  }

  /**
   * Writes all fifteen properties in the order of the options list and passes nulls on to the
   * nested adapters; a null DTO itself is rejected and needs nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: ConversationDto?) {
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
    writer.name("members")
    listOfMemberDtoAdapter.toJson(writer, value_.members)
    writer.name("disappearing_ttl")
    nullableIntAdapter.toJson(writer, value_.disappearing_ttl)
    writer.name("pin_policy")
    stringAdapter.toJson(writer, value_.pin_policy)
    writer.name("created_at")
    stringAdapter.toJson(writer, value_.created_at)
    writer.name("owner_account_id")
    nullableStringAdapter.toJson(writer, value_.owner_account_id)
    writer.name("notify_muted")
    booleanAdapter.toJson(writer, value_.notify_muted)
    writer.name("notify_muted_until")
    nullableStringAdapter.toJson(writer, value_.notify_muted_until)
    writer.name("muted_until")
    nullableStringAdapter.toJson(writer, value_.muted_until)
    writer.name("archived")
    booleanAdapter.toJson(writer, value_.archived)
    writer.name("has_wallpaper")
    booleanAdapter.toJson(writer, value_.has_wallpaper)
    writer.name("has_avatar")
    booleanAdapter.toJson(writer, value_.has_avatar)
    writer.name("avatar_url")
    nullableStringAdapter.toJson(writer, value_.avatar_url)
    writer.endObject()
  }
}
