/*
 * Stand-in for the LiveKit Android SDK's TextureViewRenderer: a plain view that takes a track's
 * frames as a video sink. A renderer is not rebuilt here, so it draws nothing; the stand-in
 * carries no frames.
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.View
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer(context: Context) : View(context), VideoSink {
    override fun onFrame(frame: VideoFrame) = Unit

    fun release() = Unit
}
