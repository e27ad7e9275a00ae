package uk.co.beltebex.cipher.messaging.call

import io.livekit.android.events.RoomEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * A named flow collector for LiveKit Room events.
 * Every event is passed on to [CallManager.onRoomEvent].
 */
class RoomEventCollector(private val manager: CallManager) : FlowCollector<RoomEvent> {
    /**
     * No filtering happens here, so onRoomEvent must handle or ignore every RoomEvent kind.
     */
    override suspend fun emit(event: RoomEvent) {
        manager.onRoomEvent(event)
    }
}
