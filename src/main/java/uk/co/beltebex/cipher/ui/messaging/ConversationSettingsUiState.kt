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
    val notifyMuted: Boolean = false,
    val hasWallpaper: Boolean = false,
    val hasAvatar: Boolean = false,
    /** Avatar URL; null when no avatar is set. */
    val avatarUrl: String? = null,
    val saving: Boolean = false,
) {
    val isGroup: Boolean get() = type == CONVERSATION_TYPE_GROUP
    /**
     * A null ownerAccountId is never a match, so an unknown owner and unknown account never make
     * isOwner true.
     */
    val isOwner: Boolean get() = ownerAccountId != null && ownerAccountId == myAccountId

    /** Another admin who can become main admin when the owner leaves; null when there is none. */
    val handOverCandidateId: String?
        get() = members.firstOrNull { it.role == "admin" && it.account_id != myAccountId }?.account_id

    /** For the owner's leave dialog: who takes over, or that the group ends. */
    val leaveHint: String?
        get() = if (!isOwner) null else members.firstOrNull { it.account_id == handOverCandidateId }
            ?.let { "${it.memberLabel()} becomes the main admin." }
            ?: "No other admin can take over, so leaving ends the group."
}
