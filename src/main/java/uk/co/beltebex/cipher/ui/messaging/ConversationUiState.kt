/*
 * Immutable conversation screen state holding decrypted messages, draft input, sending and
 * recording flags, an optional error, and selected message ids.
 */
package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.messaging.DecryptedMessage

data class ConversationUiState(
    val messages: List<DecryptedMessage> = emptyList(),
    val input: String = "",
    val sending: Boolean = false,
    val error: String? = null,
    val recording: Boolean = false,
    val recordingStartMs: Long = 0,
    val selectedIds: Set<String> = emptySet()
) {
    /**
     * Derived, not stored, so emptying selectedIds always leaves selection mode.
     */
    val selectionMode: Boolean get() = selectedIds.isNotEmpty()
}
