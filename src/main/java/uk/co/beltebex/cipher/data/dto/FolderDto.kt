/*
 * Holds a folder's id and name, with position defaulting to 0 when not supplied.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class FolderDto(
  public val id: String,
  public val name: String,
  public val position: Int = 0,
)
