/*
 * Converts the bootstrap payload of conversations and folders to and from JSON. Each list goes
 * through a list adapter that Moshi builds for its element type. Only folders has a default, so
 * fromJson tracks it with bit 1 of mask0. When folders was read, fromJson calls the constructor
 * directly. Otherwise it calls the reflective defaults constructor, so folders becomes an empty
 * list.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BootstrapResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BootstrapResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("conversations", "folders")

  private val listOfConversationSummaryDtoAdapter: JsonAdapter<List<ConversationSummaryDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      ConversationSummaryDto::class.java), emptySet(), "conversations")

  private val listOfFolderDtoAdapter: JsonAdapter<List<FolderDto>> = moshi.adapter(Types.newParameterizedType(List::class.java,
      FolderDto::class.java), emptySet(), "folders")

  @Volatile
  private var constructorRef: Constructor<BootstrapResponse>? = null

  public override fun fromJson(reader: JsonReader): BootstrapResponse {
    var conversations: List<ConversationSummaryDto>? = null
    var folders: List<FolderDto>? = null
    // Bit 1 matches folders as the second constructor parameter; bit 0 stays set throughout
    // because conversations has no default.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> conversations =
            listOfConversationSummaryDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("conversations",
            "conversations", reader)
        1 -> {
          // A JSON null for folders throws rather than falling back to the empty default.
          folders = listOfFolderDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("folders",
              "folders", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 with bit 1 cleared, meaning folders appeared; the !! below holds because
    // that bit is only cleared after a non-null assignment.
    if (mask0 == 0xfffffffd.toInt()) {
      return BootstrapResponse(
          conversations = conversations ?: throw Util.missingProperty("conversations",
              "conversations", reader),
          folders = folders!!
      )
    } else {
      // Reached with mask0 still -1, so bit 1 makes the defaults constructor use emptyList() and
      // the null folders argument is ignored.
      val localConstructor = this.constructorRef ?:
          BootstrapResponse::class.java.getDeclaredConstructor(List::class.java, List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // A missing conversations key throws here before the constructor is invoked, even on this
      // defaults path.
      return localConstructor.newInstance(
          conversations ?: throw Util.missingProperty("conversations", "conversations", reader),
          folders,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: BootstrapResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("conversations")
    // Both lists are always written, conversations before folders, each through its element
    // adapter.
    listOfConversationSummaryDtoAdapter.toJson(writer, value_.conversations)
    writer.name("folders")
    listOfFolderDtoAdapter.toJson(writer, value_.folders)
    writer.endObject()
  }

  /**
   * Capacity 39 is exactly the length of the finished text.
   */
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("BootstrapResponse").append(')') }
}
