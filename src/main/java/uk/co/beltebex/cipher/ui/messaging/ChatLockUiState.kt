package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.security.ChatRelockDelay
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.WipeDepth

/**
 * Chat-lock UI state. [effectiveMethod] is the lock method that actually applies, and
 * [usesInternalFallback] tells whether it is a fall-back rather than an own credential.
 */
data class ChatLockUiState(
    val locked: Boolean = false,
    val hasOwnCredential: Boolean = false,
    val effectiveMethod: LockMethod = LockMethod.NONE,
    val usesInternalFallback: Boolean = false,
    val hasDuress: Boolean = false,
    val duressDepth: WipeDepth = WipeDepth.LOCAL,
    val relockDelay: ChatRelockDelay = ChatRelockDelay.IMMEDIATE,
    /** How many conversations are currently hidden, and whether this is a duress
     *  session — both gate the hidden section. */
    val hiddenCount: Int = 0,
    val duressSession: Boolean = false,
    val message: String? = null,
) {
    /** Whether a chat-list lock can be enforced, i.e. some lock method applies. */
    val enforceable: Boolean get() = effectiveMethod != LockMethod.NONE

    /** Whether to offer restoring hidden conversations. Never in a duress session, and
     *  never when there's nothing hidden. */
    val canRestore: Boolean get() = hiddenCount > 0 && !duressSession
}
