package uk.co.beltebex.cipher.security

/**
 * How long a conversation stays open after its chat closes, before the next open needs its
 * credential again. Chosen per chat.
 *
 * [SESSION] drops the timer entirely: the chat stays open until the app itself locks.
 */
enum class ChatRelockDelay(val millis: Long, val label: String) {
    IMMEDIATE(0L, "On close"),
    THIRTY_SECONDS(30_000L, "30 seconds"),
    ONE_MINUTE(60_000L, "1 minute"),
    FIVE_MINUTES(300_000L, "5 minutes"),
    THIRTY_MINUTES(1_800_000L, "30 minutes"),
    /**
     * Long.MAX_VALUE is a sentinel: LockManager returns early on it instead of comparing elapsed
     * time.
     */
    SESSION(Long.MAX_VALUE, "Until app locks"),
}
