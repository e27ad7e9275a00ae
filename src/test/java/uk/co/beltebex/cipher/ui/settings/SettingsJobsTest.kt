/*
 * Tests the account and appearance jobs on the Settings tab: sign-out, theme choice, and turning
 * two-factor sign-in on and off. openSettingsTab opens Settings from the conversation list,
 * switches to the Settings tab and waits for the Appearance section. Results are checked beyond
 * the screen, in several places. The token store and the local message database are read directly.
 * The server is reached through post and session.me(). A fresh SettingsStore reads back the saved
 * theme. Finally, the drawn pixels give the colour actually shown.
 */
package uk.co.beltebex.cipher.ui.settings

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.server.totp
import uk.co.beltebex.cipher.data.local.MessageEntity
import uk.co.beltebex.cipher.settings.SettingsStore
import uk.co.beltebex.cipher.settings.ThemeMode
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.clickTab
import uk.co.beltebex.cipher.testing.directChat
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.localMessages
import uk.co.beltebex.cipher.testing.post
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {

    /**
     * A getter, so each use reads app.sessionManager as it is at that moment.
     */
    private val session get() = app.sessionManager

    /** From the conversation list, the gear, then the Settings tab. */
    private fun openSettingsTab(): Activity {
        val activity = launch().get()
        click("Settings")
        clickTab("Settings")
        waitFor("Appearance")
        return activity
    }

    /**
     * Asks the server, not the screen, whether TOTP is on.
     */
    private fun totpOn(): Boolean = runBlocking { session.me().getOrThrow().account.totp_enabled }

    @Test fun a7_signOutReturnsToLoginAndClearsTokensAndMessages() {
        signUp(session)
        // The refresh token is kept before sign-out, because the store is cleared afterwards.
        val refresh = tokens().refreshToken
        // A message stored locally gives sign-out something to wipe.
        localMessages { it.upsert(listOf(MessageEntity("m1", "c1", "a1", "hello", 1, false, 1))) }
        openSettingsTab()
        click("Sign out")
        waitFor("Forgot password?")
        assertFalse(tokens().isLoggedIn())
        // The login screen can appear before the database is cleared, so the test polls for the
        // message to go.
        waitUntil("local messages cleared") { localMessages { it.byId("m1") } == null }
        // The server ended the session too: its refresh token is refused.
        assertTrue(runCatching { post("auth/refresh", mapOf("refresh_token" to refresh)) }.isFailure)
        // The next account to sign in gets a socket of its own: a friend's text arrives live.
        val chat = directChat()
        runBlocking { chat.peer.messaging.sendText(chat.conversationId, "hello again") }
        waitUntil("the text to arrive") {
            // Each poll takes the first snapshot of the conversation's messages.
            runBlocking { appDeps.messaging().observeMessages(chat.conversationId).first() }.any { it.text == "hello again" }
        }
    }

    @Test fun s1_darkThemeIsAppliedAndKeptAcrossRestarts() {
        signUp(session)
        val activity = openSettingsTab()
        // The app starts on the light theme.
        assertFalse(darkBackground(activity))
        click("Dark")
        waitUntil("a dark background") { darkBackground(activity) }
        // What a restart reads back.
        assertEquals(ThemeMode.DARK, SettingsStore(app).themeMode.value)
        click("Light")
        waitUntil("a light background") { !darkBackground(activity) }
        assertEquals(ThemeMode.LIGHT, SettingsStore(app).themeMode.value)
    }

    @Test fun s2_turningOnTwoFactorShowsTheSecretThenBackupCodesToCopy() {
        signUp(session)
        openSettingsTab()
        click("Set up 2FA")
        click("Copy secret")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The copied secret is read from the clipboard's first item, and the same text must be on
        // screen.
        val secret = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(shows(secret))
        // totp derives the current code from the secret, as an authenticator app would.
        type("Authenticator code", totp(secret))
        click("Verify and turn on")
        waitFor("Save these backup codes")
        click("Copy backup codes")
        val codes = clipboard.primaryClip!!.getItemAt(0).text.lines()
        // Ten backup codes are copied, one per line, and each of them must also be shown.
        assertEquals(10, codes.size)
        assertTrue(codes.all { shows(it) })
        click("I've saved them")
        waitFor("2FA is on.")
        assertTrue(totpOn())
    }

    @Test fun s3_turningOffTwoFactorTakesACurrentCode() {
        signUp(session)
        // 2FA is turned on directly through the session: setup2fa gives the secret, enable2fa
        // confirms it with a current code, and also hands the secret back for later codes.
        val secret = runBlocking { session.setup2fa().getOrThrow().secret.also { session.enable2fa(totp(it)).getOrThrow() } }
        openSettingsTab()
        waitFor("2FA is on.")
        // The same label is clicked twice: first to open the code prompt, then to submit the code.
        click("Turn off 2FA")
        waitFor("Enter a current code to disable")
        type("Authenticator code", totp(secret))
        click("Turn off 2FA")
        waitFor("Set up 2FA")
        assertFalse(totpOn())
    }

    private fun tokens() = app.tokenStore

    /** Whether the screen's edge (the scaffold's background) is drawn dark. */
    private fun darkBackground(activity: Activity): Boolean {
        // The whole decor view is drawn into a bitmap the size of the window.
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The sample is taken 2 pixels in from the bottom-left corner, where the scaffold's
        // background shows.
        val c = shot.getPixel(2, root.height - 2)
        // A pixel counts as dark when its channel sum is below 384, an average under 128: for
        // example, (18, 18, 18) sums to 54 and is dark, while (255, 255, 255) sums to 765 and is
        // light.
        return Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128
    }
}
