package uk.co.beltebex.cipher.security

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import uk.co.beltebex.cipher.data.local.MessageDao
import uk.co.beltebex.cipher.data.repository.CipherRepository

/**
 * Performs a wipe of [WipeDepth] on [LockScope]. The wipe itself is the
 * messages: delete the targeted messages from this device – permanently
 * ([WipeDepth.LOCAL]), from the server as well
 * ([WipeDepth.LOCAL_AND_SERVER]), or merely hide them so they are unreadable
 * but recoverable ([WipeDepth.SOFT_RECOVERABLE]).
 *
 * When a hard wipe covers an entire account (a [LockScope.App] or
 * [LockScope.Internal] target) it also clears the friends list – but ONLY that
 * account's own friends, never another account's.
 *
 * Runs on an app-scoped [ioScope] so a wipe started from a UI coroutine that is
 * then cancelled still completes.
 */
@Singleton
class WipeController @Inject constructor(
    private val messageDao: MessageDao,
    private val repository: CipherRepository,
) {
    // Survives transient UI coroutines/lifecycles. Never cancelled; tied to the
    // @Singleton (process lifetime).
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fire-and-forget wipe that outlives any calling ViewModel/coroutine. */
    fun wipe(target: LockScope, depth: WipeDepth) {
        // Returns before the wipe finishes, so callers cannot await it. The SupervisorJob keeps
        // one failed wipe from cancelling the scope for later ones.
        ioScope.launch { execute(target, depth) }
    }

    private suspend fun execute(target: LockScope, depth: WipeDepth) {
        when (depth) {
            // A soft wipe only hides messages: it touches neither the server nor the friends list,
            // so restore can bring it all back.
            WipeDepth.SOFT_RECOVERABLE ->
                when (target) {
                    is LockScope.App, is LockScope.Internal -> messageDao.hideAll()
                    is LockScope.Conversation -> messageDao.hideConversation(target.id)
                }
            // Friends are purged after messages, so a failure while clearing messages leaves the
            // friends list untouched.
            WipeDepth.LOCAL -> {
                hardDelete(target)
                purgeFriendsIfAccountWide(target)
            }
            WipeDepth.LOCAL_AND_SERVER -> {
                // Local rows go first, so the device copy is gone even if the server purge below
                // throws; a throw there also skips the friends purge.
                hardDelete(target)
                when (target) {
                    is LockScope.App, is LockScope.Internal -> repository.purgeAllMine()
                    is LockScope.Conversation -> repository.purgeConversationMine(target.id)
                }
                purgeFriendsIfAccountWide(target)
            }
        }
    }

    /** A whole-account wipe also drops that account's friends; a single-conversation wipe does not. */
    private suspend fun purgeFriendsIfAccountWide(target: LockScope) {
        // App and Internal are both treated as account-wide; only Conversation is excluded.
        when (target) {
            is LockScope.App, is LockScope.Internal -> repository.purgeFriendsMine()
            is LockScope.Conversation -> Unit
        }
    }

    private suspend fun hardDelete(target: LockScope) {
        when (target) {
            is LockScope.App, is LockScope.Internal -> messageDao.clearAll()
            is LockScope.Conversation -> messageDao.clearConversation(target.id)
        }
    }

    /** Reverse a soft hide back to readable. */
    suspend fun restore(target: LockScope) {
        when (target) {
            is LockScope.App, is LockScope.Internal -> messageDao.restoreAll()
            is LockScope.Conversation -> messageDao.restoreConversation(target.id)
        }
    }

    /** Reactive count of currently soft-hidden messages in [target]'s scope. */
    fun observeHiddenCount(target: LockScope): Flow<Int> =
        when (target) {
            is LockScope.App, is LockScope.Internal -> messageDao.observeHiddenCount()
            is LockScope.Conversation -> messageDao.observeHiddenCount(target.id)
        }
}
