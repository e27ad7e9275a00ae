package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

/**
 * pending_friend_requests may be null or absent; callers then show no count.
 */
@JsonClass(generateAdapter = true)
data class NavSummaryResponse(
    val pending_friend_requests: Int?,
)
