package uk.co.beltebex.cipher.security

import android.os.SystemClock
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory record of what is open right now: whether the app is unlocked, whether the unlocked
 * app session was entered via a duress credential, and which conversations are unlocked (and which
 * of those under duress).
 */
@Singleton
class LockManager @Inject constructor(private val lockStore: LockStore) {
    private val _appUnlocked = MutableStateFlow(false)
    val appUnlocked: StateFlow<Boolean> = _appUnlocked

    /** True when the current open session was unlocked with the app's duress credential. */
    private val _duressSession = MutableStateFlow(false)
    val duressSession: StateFlow<Boolean> = _duressSession

    /** Conversations unlocked this session. */
    private val _unlockedConversations = MutableStateFlow<Set<String>>(emptySet())
    val unlockedConversations: StateFlow<Set<String>> = _unlockedConversations

    /**
     * Conversations opened under a DURESS credential. These are also added to
     * [_unlockedConversations] like a normal unlock, but are flagged here per chat. This isn't
     * derivable from [_duressSession], which is app-wide.
     */
    private val _duressConversations = MutableStateFlow<Set<String>>(emptySet())
    val duressConversations: StateFlow<Set<String>> = _duressConversations

    fun unlockApp() {
        _appUnlocked.value = true
        _duressSession.value = false
        // Mirrored to LockStore as well as the in-memory flag, which is lost with the process.
        lockStore.setDuressActive(false)
    }

    fun unlockAppDuress() {
        _appUnlocked.value = true
        _duressSession.value = true
        lockStore.setDuressActive(true)
    }

    fun unlockConversation(conversationId: String) {
        // Clears any pending re-lock clock so an old leave time can't lapse this fresh unlock.
        conversationLeftAtElapsed.remove(conversationId)
        _unlockedConversations.value = _unlockedConversations.value + conversationId
        // A real unlock supersedes a duress one for this chat.
        _duressConversations.value = _duressConversations.value - conversationId
    }

    /**
     * Open [conversationId] for the duress credential. Added to BOTH sets: the chat becomes viewable
     * at all (it's in [unlockedConversations]), and it is flagged in [duressConversations].
     */
    fun unlockConversationDuress(conversationId: String) {
        conversationLeftAtElapsed.remove(conversationId)
        _unlockedConversations.value = _unlockedConversations.value + conversationId
        _duressConversations.value = _duressConversations.value + conversationId
    }

    // Per-chat re-lock timer: when each unlocked conversation was left, in elapsed-realtime millis.
    // Cleared when the whole app locks.
    private val conversationLeftAtElapsed = mutableMapOf<String, Long>()

    /** A chat closed: start its re-lock clock (no-op if it isn't unlocked). */
    fun onConversationLeft(conversationId: String) {
        if (conversationId !in _unlockedConversations.value) return
        conversationLeftAtElapsed[conversationId] = SystemClock.elapsedRealtime()
    }

    /**
     * A chat is being opened: if it has been away for at least its re-lock delay, drop it from the
     * open sets. [ChatRelockDelay.SESSION] never lapses.
     */
    fun evaluateConversationRelock(conversationId: String) {
        // Removing the entry means each leave is evaluated once. If the chat stays open, its clock
        // restarts only on the next leave.
        val leftAt = conversationLeftAtElapsed.remove(conversationId) ?: return // never left: not relock-eligible
        val delay = lockStore.chatRelockDelay(conversationId).millis
        if (delay == Long.MAX_VALUE) return // SESSION: stays open while the app does
        // Example: left at 10_000 with a 30_000 delay. Reopening at 39_999 keeps it open, and at
        // 40_000 it locks.
        if (SystemClock.elapsedRealtime() - leftAt >= delay) {
            _unlockedConversations.value = _unlockedConversations.value - conversationId
            _duressConversations.value = _duressConversations.value - conversationId
        }
    }

    /**
     * Null when not in the background or already handled, so onForegrounded without a prior
     * onBackgrounded does nothing.
     */
    private var backgroundedAtElapsed: Long? = null

    fun onBackgrounded() {
        backgroundedAtElapsed = SystemClock.elapsedRealtime()
    }

    /**
     * Foregrounds the app. The lock only applies once the app has been out of view for at least
     * [delayMillis]; 0 = immediate.
     */
    fun onForegrounded(delayMillis: Long) {
        val backgroundedAt = backgroundedAtElapsed ?: return
        // Cleared first so a repeated foreground call can't evaluate the same gap twice.
        backgroundedAtElapsed = null
        // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes.
        if (SystemClock.elapsedRealtime() - backgroundedAt >= delayMillis) {
            _appUnlocked.value = false
            // A fresh session re-prompts for any credential and so can never inherit a duress state.
            _duressSession.value = false
            _unlockedConversations.value = emptySet()
            _duressConversations.value = emptySet()
            // Re-lock clocks are dropped too, since every chat is closed now.
            conversationLeftAtElapsed.clear()
        }
    }
}
