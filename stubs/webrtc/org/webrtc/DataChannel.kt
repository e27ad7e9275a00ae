/*
 * Stand-in for WebRTC's Android API (its org.webrtc natives are Android-only): a data channel
 * handed on to webrtc-java's.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import java.nio.ByteBuffer

class DataChannel internal constructor(private val dc: RTCDataChannel) {
    /** Options for a new channel; callers only take the defaults. */
    class Init

    /** On receipt, [data] is valid only during [Observer.onMessage]. */
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    /** webrtc-java 0.14.0 never reports buffered-amount changes; [bufferedAmount] is exact. */
    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    /** In the order of webrtc-java's states, which maps them. */
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    fun registerObserver(observer: Observer) = dc.registerObserver(object : RTCDataChannelObserver {
        override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
        override fun onStateChange() = observer.onStateChange()
        override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
    })

    fun state(): State = State.entries[dc.state.ordinal]

    fun bufferedAmount(): Long = dc.bufferedAmount

    /**
     * Sends the buffer's remaining bytes; false when the channel is not open or refuses them.
     * webrtc-java 0.14.0 drops a send on a closed channel silently, so the state is checked here.
     */
    fun send(buffer: Buffer): Boolean {
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        if (dc.state != RTCDataChannelState.OPEN) return false
        return runCatching { dc.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary)) }.isSuccess
    }

    /** Frees this handle; the observer goes first so no callback reaches a freed channel. */
    fun dispose() {
        dc.unregisterObserver()
        dc.dispose()
    }
}
