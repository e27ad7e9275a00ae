package uk.co.beltebex.cipher.messaging

import com.squareup.moshi.JsonClass

/** The record of a call. */
@JsonClass(generateAdapter = true)
data class CallRecord(
    val callId: String,
    val video: Boolean,
    /** [CallOutcome] — answered / declined / missed. */
    val outcome: String,
    val startedAt: Long,
    val answeredAt: Long? = null,
    val endedAt: Long,
) {
    /** The answered duration, or null when [answeredAt] is not set. */
    val durationMs: Long? get() = answeredAt?.let { (endedAt - it).coerceAtLeast(0L) }

    /** The call-summary line. */
    fun summaryText(): String = when (outcome) {
        // A null answeredAt shows as zero duration. An endedAt before answeredAt also gives zero:
        // answeredAt 5000 and endedAt 3000 give 0, not -2000.
        CallOutcome.ANSWERED -> "${if (video) "Video call" else "Voice call"} · ${formatCallDuration(durationMs ?: 0L)}"
        CallOutcome.DECLINED -> "${if (video) "Video call" else "Voice call"} declined"
        else -> "Missed ${if (video) "video call" else "voice call"}"
    }
}
