/*
 * Stand-in for WebRTC's Android API (its org.webrtc natives are Android-only): the plain values
 * and callbacks of signalling, mapped to webrtc-java's in PeerConnection.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String?) {
    /** Only offers and answers are ever created or applied. */
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class IceCandidate(
    @JvmField val sdpMid: String?,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String?,
)

/** Offer and answer options; callers pass none. */
class MediaConstraints

/** Media types, named by the observer; data-channel sessions never produce one. */
class MediaStream private constructor()

class RtpReceiver private constructor()
