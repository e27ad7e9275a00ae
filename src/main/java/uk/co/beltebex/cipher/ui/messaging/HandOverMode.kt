package uk.co.beltebex.cipher.ui.messaging

/**
 * What the main admin confirms when leaving: hand the group to another admin, or end it.
 */
internal sealed interface HandOverMode {
    data class HandOver(val newOwnerAccountId: String) : HandOverMode
    data object Disband : HandOverMode
}
