/*
 * Stand-in for the LiveKit Android SDK's participants: identities, the local camera and microphone
 * switches, which only record their state (no media here), and each camera's video track, which
 * the room passes on to the others in it.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

abstract class Participant(identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = identity
        internal set

    /** The camera publication while the camera is on, with a track that only keeps renderers. */
    internal var camera: TrackPublication? = null
        private set

    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = listOfNotNull(camera).map { it to it.track }

    internal fun cameraOn(on: Boolean) {
        camera = if (on) camera ?: TrackPublication("camera", VideoTrack("camera")) else null
    }
}

class LocalParticipant internal constructor() : Participant(null) {
    var isMicrophoneEnabled = false
        private set
    var isCameraEnabled = false
        private set

    /** Tells the room that the camera went on or off. */
    internal var publishCamera: (Boolean) -> Unit = {}

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        isCameraEnabled = enabled
        cameraOn(enabled)
        publishCamera(enabled)
        return true
    }
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

data class VideoTrackPublishDefaults(val simulcast: Boolean = true, val videoCodec: String = "vp8")

data class AudioTrackPublishDefaults(val dtx: Boolean = true)
