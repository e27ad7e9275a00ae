/*
 * Stand-in for LiveKit's prefixed WebRTC (Android-only natives): initialising loads nothing, and a
 * video sink is only a type, as the stand-in has no frames to render.
 */
package livekit.org.webrtc

import android.content.Context

interface VideoSink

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
