/*
 * Stand-in for WebRTC's Android API (its org.webrtc natives are Android-only): the factory hands
 * on to webrtc-java's, which brings libwebrtc for Linux x86_64 and aarch64.
 */
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

class PeerConnectionFactory private constructor() {
    /** Headless audio: the platform audio module aborts the JVM where no sound server runs. */
    private val factory = dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule())

    /** Null when libwebrtc refuses the configuration, as in the real API. */
    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? {
        val config = RTCConfiguration()
        config.iceServers = rtcConfig.iceServers.map { RTCIceServer().apply { urls = it.urls } }
        return runCatching { factory.createPeerConnection(config, PeerConnection.adapt(observer)) }
            .getOrNull()?.let(::PeerConnection)
    }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    companion object {
        /** Nothing to do: webrtc-java loads its natives when its classes are first used. */
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
