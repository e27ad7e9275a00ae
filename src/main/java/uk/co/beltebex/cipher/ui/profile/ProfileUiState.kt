/*
 * Immutable snapshot of the profile screen, starting with loading true and savedAt 0; a newly
 * picked avatar and one still awaiting crop are held in separate fields.
 */
package uk.co.beltebex.cipher.ui.profile

import android.net.Uri

data class ProfileUiState(
    val loading: Boolean = true,
    val displayName: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    val discoveryCode: String = "",
    val avatarUrl: String? = null,
    val pickedAvatar: Uri? = null,   // newly picked avatar image
    val pendingAvatarUri: Uri? = null, // image pending crop
    val avatarNote: String? = null,
    val saving: Boolean = false,
    val savedAt: Long = 0L,
    val error: String? = null,
)
