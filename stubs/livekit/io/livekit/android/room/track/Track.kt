/*
 * Stand-in for the LiveKit Android SDK's tracks: a video track only keeps its renderers, since
 * the stand-in carries no frames.
 */
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink

abstract class Track(val name: String)

class VideoTrack(name: String) : Track(name) {
    val renderers = mutableSetOf<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        renderers += renderer
    }

    fun removeRenderer(renderer: VideoSink) {
        renderers -= renderer
    }
}

class TrackPublication(val name: String, val track: Track?)
