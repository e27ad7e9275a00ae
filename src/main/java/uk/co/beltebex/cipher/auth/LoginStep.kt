package uk.co.beltebex.cipher.auth

/** What a login attempt needs next. */
sealed class LoginStep {
    /**
     * Login finished; nothing more is needed.
     */
    object Done : LoginStep()
    data class VerificationRequired(val email: String) : LoginStep()
    /**
     * Carries the token that the MFA step must present.
     */
    data class Mfa(val mfaToken: String) : LoginStep()
}
