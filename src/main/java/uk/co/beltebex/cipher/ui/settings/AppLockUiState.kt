package uk.co.beltebex.cipher.ui.settings

import uk.co.beltebex.cipher.security.WipeDepth

/**
 * Defaults describe no duress setup: local wipe depth, nothing hidden, an ordinary session.
 */
data class AppLockUiState(
    val hasDuress: Boolean = false,
    val duressDepth: WipeDepth = WipeDepth.LOCAL,
    val hiddenCount: Int = 0,
    val duressSession: Boolean = false,
    val message: String? = null,
) {
    // Restore is only offered when something is hidden and this is not a duress session.
    val canRestore: Boolean get() = hiddenCount > 0 && !duressSession
}
