package uk.co.beltebex.cipher.messaging.call

import kotlinx.coroutines.delay

/**
 * Calls [CallManager.syncVideoSinks] every 500 ms, ten times in all,
 * stopping early once the manager no longer has a room.
 */
internal suspend fun pollVideoSinks(manager: CallManager) {
    repeat(10) {
        delay(500)
        // This is checked after each delay, so a room cleared during a wait skips the sync.
        if (manager.room == null) return
        manager.syncVideoSinks()
    }
}
