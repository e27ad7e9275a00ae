package uk.co.beltebex.cipher.security

/** Outcome of setting a credential. */
enum class SetCredentialResult {
    /**
     * OK is the only success. The rest name why the credential was refused.
     */
    OK,

    /** Newly-set credential must differ from the other one. */
    MUST_DIFFER,

    /** Can't set a duress credential before a primary one exists. */
    NEEDS_PRIMARY,

    /** Credential didn't meet the requirements for its kind. */
    INVALID,
}
