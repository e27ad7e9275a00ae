/*
 * Request body that names a peer by code or account id, both optional and null by default.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectStartRequest(val peer_code: String? = null, val peer_account_id: String? = null)
