/*
 * Stand-in for the LiveKit Android SDK's room events: the three the app's call code reacts to, and
 * a remote camera's track coming and going, on which it rebinds its video.
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    val events: SharedFlow<T>
}

/** Runs [action] for each event; like the flow it reads, it never completes by itself. */
suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
    events.collect { action(it) }
}

sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    /** The room connection ended; [error] is set when it was lost rather than closed. */
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}
