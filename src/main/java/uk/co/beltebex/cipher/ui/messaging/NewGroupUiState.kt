/*
 * Immutable state for the new-group screen, holding the form fields, friend list, progress flags
 * and a derived readiness check.
 */
package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.data.dto.PublicProfileDto

data class NewGroupUiState(
    val name: String = "",
    val friends: List<PublicProfileDto> = emptyList(),
    val selected: Set<String> = emptySet(),
    val loading: Boolean = true,
    val creating: Boolean = false,
    val error: String? = null,
    val createdConversationId: String? = null,
) {
    /**
     * Whitespace-only names like " " fail, as does an empty selection or a create already in
     * flight.
     */
    val canCreate get() = name.isNotBlank() && selected.isNotEmpty() && !creating
}
