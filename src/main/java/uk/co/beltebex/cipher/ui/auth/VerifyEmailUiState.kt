/*
 * Immutable state for the email verification screen, holding the code and the request flags.
 */
package uk.co.beltebex.cipher.ui.auth

data class VerifyEmailUiState(
    val email: String = "",
    val code: String = "",
    val verifying: Boolean = false,
    val sending: Boolean = false,
    val resent: Boolean = false,
    val verified: Boolean = false,
    val error: String? = null,
) {
    /**
     * Submit is allowed only with exactly six characters and no verification running.
     */
    val canSubmit: Boolean get() = code.length == CODE_LENGTH && !verifying

    companion object {
        const val CODE_LENGTH = 6
    }
}
