/*
 * Stand-in for WebRTC's Android API (its org.webrtc natives are Android-only): a peer connection
 * handed on to webrtc-java's. Only data channels are negotiated, so no stream or track callback
 * ever has anything to report and none is forwarded.
 */
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver

/**
 * Hands each offer, answer and description call to webrtc-java's connection, wrapping the caller's
 * SdpObserver in webrtc-java's observer types, while adapt turns the Android-style Observer into
 * webrtc-java's and maps its states by ordinal.
 */
class PeerConnection internal constructor(private val pc: RTCPeerConnection) {

    class IceServer private constructor(internal val urls: List<String>) {
        /**
         * Unlike the Android IceServer builder, which also takes a username, password and other
         * settings, this builder only holds the URLs, so a server that needs credentials can't be
         * given.
         */
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer(): IceServer = IceServer(urls)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    /** libwebrtc only speaks unified plan. */
    enum class SdpSemantics { UNIFIED_PLAN }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    // The three state enums list their values in the order of webrtc-java's, which maps them.
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
    }

    /** [init] carries only the defaults (ordered, reliable), which webrtc-java's init has too. */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(pc.createDataChannel(label, RTCDataChannelInit()))

    /**
     * The constraints argument is ignored here and in createAnswer, unlike the Android
     * PeerConnection, which applies them; webrtc-java's default offer and answer options are
     * always used.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        pc.createOffer(RTCOfferOptions(), created(observer))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        pc.createAnswer(RTCAnswerOptions(), created(observer))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) =
        pc.setLocalDescription(sdp.toRtc(), set(observer))

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) =
        pc.setRemoteDescription(sdp.toRtc(), set(observer))

    /** False when webrtc-java rejects the candidate; it reports no other failure. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = runCatching {
        pc.addIceCandidate(RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
    }.isSuccess

    /** Closes the connection; webrtc-java frees it on close, as the real dispose does. */
    fun dispose() = pc.close()

    private fun SessionDescription.toRtc() = RTCSessionDescription(RTCSdpType.valueOf(type.name), description)

    private fun created(observer: SdpObserver) = object : CreateSessionDescriptionObserver {
        override fun onSuccess(desc: RTCSessionDescription) = observer.onCreateSuccess(
            SessionDescription(SessionDescription.Type.valueOf(desc.sdpType.name), desc.sdp)
        )

        override fun onFailure(error: String?) = observer.onCreateFailure(error)
    }

    private fun set(observer: SdpObserver) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = observer.onSetSuccess()
        override fun onFailure(error: String?) = observer.onSetFailure(error)
    }

    internal companion object {
        fun adapt(observer: Observer) = object : PeerConnectionObserver {
            override fun onSignalingChange(state: RTCSignalingState) =
                observer.onSignalingChange(SignalingState.entries[state.ordinal])

            override fun onIceConnectionChange(state: RTCIceConnectionState) =
                observer.onIceConnectionChange(IceConnectionState.entries[state.ordinal])

            override fun onIceConnectionReceivingChange(receiving: Boolean) =
                observer.onIceConnectionReceivingChange(receiving)

            override fun onIceGatheringChange(state: RTCIceGatheringState) =
                observer.onIceGatheringChange(IceGatheringState.entries[state.ordinal])

            override fun onIceCandidate(candidate: RTCIceCandidate) = observer.onIceCandidate(candidate.toStandIn())

            override fun onIceCandidatesRemoved(candidates: Array<out RTCIceCandidate>) =
                observer.onIceCandidatesRemoved(candidates.map { it.toStandIn() }.toTypedArray())

            override fun onDataChannel(channel: RTCDataChannel) = observer.onDataChannel(DataChannel(channel))

            override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
        }

        private fun RTCIceCandidate.toStandIn() = IceCandidate(sdpMid, sdpMLineIndex, sdp)
    }
}
