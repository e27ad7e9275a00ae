package uk.co.beltebex.cipher.security

/**
 * How long the app may be in the background before it demands unlock again.
 */
enum class AutoLockDelay(val millis: Long, val label: String) {
    /**
     * With a >= elapsed check, 0 locks on any return from background.
     */
    IMMEDIATE(0L, "On app close"),
    ONE_MINUTE(60_000L, "1 minute"),
    FIVE_MINUTES(300_000L, "5 minutes"),
    THIRTY_MINUTES(1_800_000L, "30 minutes"),
    ONE_HOUR(3_600_000L, "1 hour"),
}
