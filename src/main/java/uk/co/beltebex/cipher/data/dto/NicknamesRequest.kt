/*
 * Moshi-generated adapter serialises this body as a JSON object of nickname string pairs.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NicknamesRequest(val nicknames: Map<String, String>)
