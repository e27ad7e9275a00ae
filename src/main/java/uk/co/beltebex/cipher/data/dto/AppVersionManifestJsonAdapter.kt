/*
 * Reads and writes the app version manifest as a JSON object with six fixed keys. fromJson matches
 * each key against the options table and keeps each value in a local. For each of the three
 * optional fields it sees, it also clears one bit in mask0. After the object closes, that mask
 * decides the constructor: the plain one when all optional fields arrived, otherwise a reflective
 * one that fills in defaults for the absent ones. toJson writes all six keys back in a fixed
 * order.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppVersionManifestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AppVersionManifest>() {
  /**
   * The index order here is what selectName returns and what the when branches in fromJson match,
   * so adding or reordering a key means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("version_code", "version_name",
      "apk_url", "notes", "min_supported_version_code", "sha256")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "version_code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "version_name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "notes")

  /**
   * Looked up on first use of the defaults path and reused after that; two threads may both do the
   * lookup, and each stores the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<AppVersionManifest>? = null

  public override fun fromJson(reader: JsonReader): AppVersionManifest {
    var versionCode: Int? = null
    var versionName: String? = null
    var apkUrl: String? = null
    var notes: String? = null
    // Starts at 0, but when the key is absent its bit stays set in mask0 and the defaults
    // constructor supplies the value instead of this one.
    var minSupportedVersionCode: Int = 0
    var sha256: String? = null
    // One bit per constructor parameter, all set at first; a bit still set at positions 3 to 5
    // means that optional field was not seen and should take its default.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a required field throws here at once, while an absent one is
        // caught only after endObject; a repeated key simply overwrites the earlier value.
        0 -> versionCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version_code",
            "version_code", reader)
        1 -> versionName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version_name",
            "version_name", reader)
        2 -> apkUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apk_url",
            "apk_url", reader)
        3 -> {
          notes = nullableStringAdapter.fromJson(reader)
          // An explicit null still clears bit 3, so notes is passed as null rather than defaulted,
          // which ends in the same value.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // Unlike the nullable fields, a JSON null here throws even though the property has a
          // default of 0.
          minSupportedVersionCode = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("min_supported_version_code", "min_supported_version_code", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          sha256 = nullableStringAdapter.fromJson(reader)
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
    // 0xffffffc7 is -1 with bits 3, 4 and 5 cleared, so this path runs only when all three
    // optional keys appeared. Example: a manifest with only notes leaves mask0 at 0xfffffff7,
    // which fails this test and goes to the defaults constructor with bits 4 and 5 set, so
    // min_supported_version_code becomes 0 and sha256 null.
    if (mask0 == 0xffffffc7.toInt()) {
      return AppVersionManifest(
          version_code = versionCode ?: throw Util.missingProperty("version_code", "version_code",
              reader),
          version_name = versionName ?: throw Util.missingProperty("version_name", "version_name",
              reader),
          apk_url = apkUrl ?: throw Util.missingProperty("apk_url", "apk_url", reader),
          notes = notes,
          min_supported_version_code = minSupportedVersionCode,
          sha256 = sha256
      )
    } else {
      // The parameter list is the six fields, then the int mask and the marker, matching the
      // constructor Kotlin provides for default arguments; any change to the data class's
      // parameters must be mirrored here.
      val localConstructor = this.constructorRef ?:
          AppVersionManifest::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The trailing null fills the marker slot; the missingProperty checks run while the
      // arguments are built, so a missing required key throws before any instance is created.
      return localConstructor.newInstance(
          versionCode ?: throw Util.missingProperty("version_code", "version_code", reader),
          versionName ?: throw Util.missingProperty("version_name", "version_name", reader),
          apkUrl ?: throw Util.missingProperty("apk_url", "apk_url", reader),
          notes,
          minSupportedVersionCode,
          sha256,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: AppVersionManifest?) {
    if (value_ == null) {
      // Nullable values are meant to go through a nullSafe() wrapper around this adapter instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written, including notes and sha256 when null; whether those nulls appear in
    // the output depends on the writer's null settings.
    writer.beginObject()
    writer.name("version_code")
    intAdapter.toJson(writer, value_.version_code)
    writer.name("version_name")
    stringAdapter.toJson(writer, value_.version_name)
    writer.name("apk_url")
    stringAdapter.toJson(writer, value_.apk_url)
    writer.name("notes")
    nullableStringAdapter.toJson(writer, value_.notes)
    writer.name("min_supported_version_code")
    intAdapter.toJson(writer, value_.min_supported_version_code)
    writer.name("sha256")
    nullableStringAdapter.toJson(writer, value_.sha256)
    writer.endObject()
  }

  /**
   * Capacity 40 is exactly the length of the finished text.
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("AppVersionManifest").append(')') }
}
