package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonClass

/**
 * One WebRTC signalling frame exchanged between the two peers of a conversation. [kind] is one of
 * [OFFER], [ANSWER] or [ICE]; [conversationId] identifies the P2P session.
 */
@JsonClass(generateAdapter = true)
data class P2pSignal(
    val kind: String,
    val conversationId: String,
    val sdp: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val candidate: String? = null,
) {
    /**
     * Wire values for kind. Since kind is a plain String, an unknown value still parses and
     * callers must check it.
     */
    companion object {
        const val OFFER = "offer"
        const val ANSWER = "answer"
        const val ICE = "ice"
    }
}
