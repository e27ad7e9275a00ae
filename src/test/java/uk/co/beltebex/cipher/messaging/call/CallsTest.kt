package uk.co.beltebex.cipher.messaging.call

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.directChat
import uk.co.beltebex.cipher.testing.grantCallPermissions
import uk.co.beltebex.cipher.testing.openChat
import uk.co.beltebex.cipher.testing.press
import uk.co.beltebex.cipher.testing.see
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
class CallsTest {
    @Test fun k1_voiceCallFromTheChatRingsThePeerAndJoinsTheRoom() {
        val chat = directChat()
        val peerCalls = chat.peer.calls
        grantCallPermissions()
        openChat(chat.conversationId)
        press("Voice call")
        waitUntil("the peer to ring") { peerCalls.state.value?.stage == CallStage.RINGING_IN }
        see("Waiting for the other side…")
        assertEquals(chat.conversationId, peerCalls.state.value?.conversationId)
    }
}
