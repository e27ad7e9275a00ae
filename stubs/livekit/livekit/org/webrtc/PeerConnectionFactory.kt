/*
 * Stand-in for LiveKit's prefixed WebRTC (Android-only natives): initialising loads nothing, and a
 * video sink takes frames as the SDK's does, though the stand-in never makes any.
 */
package livekit.org.webrtc

import android.content.Context

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/** A decoded video frame; the stand-in carries no media, so none is ever made. */
class VideoFrame(val rotation: Int, val timestampNs: Long)

class PeerConnectionFactory {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit
    }
}
