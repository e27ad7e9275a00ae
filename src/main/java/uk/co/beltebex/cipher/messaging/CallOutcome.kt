package uk.co.beltebex.cipher.messaging

/** Terminal outcome of a call. */
object CallOutcome {
    /**
     * CallRecord.summaryText treats any value other than ANSWERED or DECLINED as missed.
     */
    const val ANSWERED = "answered"
    const val DECLINED = "declined"
    const val MISSED = "missed"
}
