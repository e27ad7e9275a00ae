/*
 * Holds the login and registration form's fields and flags in one immutable value; the defaults
 * describe an empty, idle form with no error.
 */
package uk.co.beltebex.cipher.ui.auth

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    val registering: Boolean = false,
    val passwordStrength: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val authenticated: Boolean = false,
    val verificationEmail: String? = null,
    val mfaToken: String? = null,
    val mfaCode: String = "",
)
