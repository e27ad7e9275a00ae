package uk.co.beltebex.cipher.messaging.call

import io.livekit.android.room.Room

/**
 * Collects LiveKit Room events and dispatches them to [manager].
 * The events flow is shared and never completes, so this only ends on cancellation.
 */
internal suspend fun collectRoomEvents(room: Room, manager: CallManager) {
    // Run this in its own coroutine, because the caller suspends until it is cancelled.
    room.events.events.collect(RoomEventCollector(manager))
}
