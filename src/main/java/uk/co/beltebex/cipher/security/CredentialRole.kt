package uk.co.beltebex.cipher.security

/** Which of the two credentials was presented. */
enum class CredentialRole {
    /**
     * Each role is stored and checked on its own, and the two must differ.
     */
    PRIMARY,
    DURESS,
}
