package uk.co.beltebex.cipher.messaging.call

import kotlinx.coroutines.flow.FlowCollector

import uk.co.beltebex.cipher.messaging.p2p.WsInbound

/**
 * A named flow collector for call-signalling frames from the WebSocket.
 * Only frames whose type starts with "call-" are passed on to [CallManager.onCallFrame].
 */
class CallFrameCollector(private val manager: CallManager) : FlowCollector<WsInbound> {
    override suspend fun emit(inbound: WsInbound) {
        // Any other frame type is dropped here; the prefix match is exact and case-sensitive.
        if (inbound.type.startsWith("call-")) manager.onCallFrame(inbound)
    }
}
