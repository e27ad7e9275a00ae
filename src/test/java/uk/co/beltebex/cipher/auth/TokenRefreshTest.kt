package uk.co.beltebex.cipher.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.data.local.MessageEntity
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.localMessages
import uk.co.beltebex.cipher.testing.post
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

/** TokenAuthenticator as the app's authed client runs it against the stand-in server. */
@RunWith(AppTestRunner::class)
class TokenRefreshTest {

    private val tokens get() = app.tokenStore

    @Test fun a8_refusedAccessTokenIsRefreshedOnceAndTheCallsRetried() {
        signUp(app.sessionManager)
        val refresh = tokens.refreshToken
        // A token the server no longer takes, as an expired one; several calls meet it at once.
        tokens.accessToken = "expired"
        val results = runBlocking { List(4) { async(Dispatchers.IO) { app.sessionManager.me() } }.awaitAll() }
        assertTrue(results.all { it.isSuccess })
        assertNotEquals("expired", tokens.accessToken)
        assertNotEquals(refresh, tokens.refreshToken)
        assertTrue(app.sessionManager.loggedIn.value)
    }

    @Test fun a8_refusedRefreshSignsOutBackToTheLoginScreen() {
        signUp(app.sessionManager)
        localMessages { it.upsert(listOf(MessageEntity("m1", "c1", "a1", "hello", 1, false, 1))) }
        launch()
        waitFor("Conversations")
        // The session is revoked on the server, as a sign-out from elsewhere does.
        post("auth/logout", mapOf("refresh_token" to tokens.refreshToken), bearer = tokens.accessToken)
        click("Settings")
        waitFor("Forgot password?")
        assertFalse(tokens.isLoggedIn())
        waitUntil("local messages cleared") { localMessages { it.byId("m1") } == null }
    }
}
