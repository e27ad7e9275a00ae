package uk.co.beltebex.cipher.ui.messaging

/**
 * UI state for the new-message screen.
 *
 * @property code the discovery code as typed / scanned.
 * @property resolvedName the display name returned by `lookupUser` after a
 *   successful resolve, shown as a confirmation before the chat starts.
 * @property startedConversationId set once the direct conversation has been
 *   started.
 */
data class NewMessageUiState(
    val code: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val resolvedName: String? = null,
    val startedConversationId: String? = null,
)
