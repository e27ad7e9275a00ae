package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The DTOs through Moshi's lookup of their checked-in adapters: the JSON keys are the server's. */
class DtoJsonTest {
    private val moshi = Moshi.Builder().build()
    private inline fun <reified T> json(value: T): String = moshi.adapter(T::class.java).toJson(value)
    private inline fun <reified T> parse(s: String): T = moshi.adapter(T::class.java).fromJson(s)!!

    @Test fun requestsWriteTheServerKeys() {
        assertEquals("""{"email":"a@b.c"}""", json(EmailResendRequest("a@b.c")))
        assertEquals("""{"email":"a@b.c"}""", json(ForgotPasswordRequest("a@b.c")))
        assertEquals("""{"code":"123456"}""", json(TwoFACodeRequest("123456")))
        assertEquals("""{"name":"Work"}""", json(FolderCreateRequest("Work")))
        assertEquals("""{"name":"Home"}""", json(FolderRenameRequest("Home")))
        assertEquals("""{"name":"Team"}""", json(ConversationRenameRequest("Team")))
        assertEquals("""{"add_account_ids":["x"],"remove_account_ids":[]}""",
            json(MembersUpdateRequest(add_account_ids = listOf("x"))))
        assertEquals(MembersUpdateRequest(remove_account_ids = listOf("y")),
            parse<MembersUpdateRequest>("""{"remove_account_ids":["y"]}"""))
    }

    @Test fun messagesPageAndNavSummaryParse() {
        val page = parse<MessagesResponse>(
            """{"messages":[{"envelope_id":"e","message_id":"m","seq":7,"conversation_id":"c",
            "sender_account_id":"a","sender_device_id":"d","type":"text","created_at":"t",
            "ciphertext":"x"}],"next_cursor":7}""",
        )
        assertEquals(7L, page.messages.single().seq)
        assertEquals(7L, page.next_cursor)
        assertNull(parse<MessagesResponse>("""{"messages":[]}""").next_cursor)
        assertEquals(3, parse<NavSummaryResponse>("""{"pending_friend_requests":3}""").pending_friend_requests)
        assertNull(parse<NavSummaryResponse>("{}").pending_friend_requests)
    }

    @Test(expected = JsonDataException::class)
    fun aMissingRequiredListIsRefused() {
        parse<MessagesResponse>("""{"next_cursor":null}""")
    }
}
