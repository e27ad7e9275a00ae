/*
 * Stand-in for the LiveKit Android SDK (its natives and dependencies can't be had here): only the
 * members the app's call code uses. Rooms are joined on the stand-in server (stubs/server); no media.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults

/** Room settings; the stand-in keeps them but carries no media they could shape. */
data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val e2eeOptions: E2EEOptions? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults = VideoTrackPublishDefaults(),
    val audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults(),
)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room(options)
}
