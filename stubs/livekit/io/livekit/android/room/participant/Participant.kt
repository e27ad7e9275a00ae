/*
 * Stand-in for the LiveKit Android SDK's participants: identities, and the local camera and
 * microphone switches, which only record their state (no media here).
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

    open val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = emptyList()
}

class LocalParticipant internal constructor() : Participant(null) {
    var isMicrophoneEnabled = false
        private set
    var isCameraEnabled = false
        private set
    private var camera: TrackPublication? = null

    /** The camera publication while the camera is on, with a track that only keeps renderers. */
    override val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = listOfNotNull(camera).map { it to it.track }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        isCameraEnabled = enabled
        camera = if (enabled) camera ?: TrackPublication("camera", VideoTrack("camera")) else null
        return true
    }
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

data class VideoTrackPublishDefaults(val simulcast: Boolean = true, val videoCodec: String = "vp8")

data class AudioTrackPublishDefaults(val dtx: Boolean = true)
