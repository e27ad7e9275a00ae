/*
 * Read-only two-factor settings state holding the setup secret and URI, typed code, backup codes
 * and any error.
 */
package uk.co.beltebex.cipher.ui.settings

data class TwoFaUiState(
    val enabled: Boolean = false,
    val setupSecret: String? = null,
    val setupUri: String? = null,
    val codeInput: String = "",
    val backupCodes: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
)
