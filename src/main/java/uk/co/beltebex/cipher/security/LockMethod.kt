package uk.co.beltebex.cipher.security

/** What, if anything, is set as a primary credential. */
enum class LockMethod {
    /**
     * NONE means no primary credential, so a duress one can't be set.
     */
    NONE, PATTERN, PIN, PASSWORD
}
