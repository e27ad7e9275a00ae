package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.data.dto.MemberDto

/**
 * Defaults describe a direct conversation that is still loading.
 */
data class ConversationSettingsUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val type: String = "direct",
    val title: String = "",
    val members: List<MemberDto> = emptyList(),
    val myAccountId: String? = null,
    /** Whether the current account is an admin. */
    val isAdmin: Boolean = false,
    /** The conversation owner's account id; null when unknown. */
    val ownerAccountId: String? = null,
    val disappearingTtl: Int? = null,
    val pinPolicy: String = "admins",
    val muted: Boolean = false,
    val hasWallpaper: Boolean = false,
    val hasAvatar: Boolean = false,
    /** Avatar URL; null when no avatar is set. */
    val avatarUrl: String? = null,
    val busy: Boolean = false,
) {
    val isGroup: Boolean get() = type == CONVERSATION_TYPE_GROUP
    /**
     * A null ownerAccountId is never a match, so an unknown owner and unknown account never make
     * isOwner true.
     */
    val isOwner: Boolean get() = ownerAccountId != null && ownerAccountId == myAccountId
}
