package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

// 2FA Enable Response
@JsonClass(generateAdapter = true)
data class TwoFAEnableResponse(
    val backup_codes: List<String>
)
