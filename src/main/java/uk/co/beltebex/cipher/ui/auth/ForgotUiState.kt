/*
 * Immutable reset-screen state; sent becomes true once the reset request finishes.
 */
package uk.co.beltebex.cipher.ui.auth

data class ForgotUiState(
    val email: String = "",
    val loading: Boolean = false,
    val sent: Boolean = false,
)
