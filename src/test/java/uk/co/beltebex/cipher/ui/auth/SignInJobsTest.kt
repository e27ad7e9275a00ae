/*
 * Drives the sign-in, two-factor, registration, email verification and password reset screens of
 * MainActivity, checking what the screen shows and what the token store and server recorded. Each
 * test makes its own account with a fresh email, so tests that share the one server in the JVM
 * never read each other's codes. Setup runs through registeredAccount or the app's SessionManager
 * before launch(). The type, click and waitFor helpers then drive the activity by its visible
 * text, idling the main looper after each step.
 */
package uk.co.beltebex.cipher.ui.auth

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.totp
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.newEmail
import uk.co.beltebex.cipher.testing.registeredAccount
import uk.co.beltebex.cipher.testing.server
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
class SignInJobsTest {

    /**
     * A getter, so each use reads the token store of the current application instead of one
     * captured when the class was built.
     */
    private val tokens get() = app.tokenStore

    /**
     * A wrong password comes first: the screen shows the server's 401 in its error text and leaves
     * the token store signed out, then the same form signs in with the right password.
     */
    @Test fun a1_signInOpensTheConversationListAndRegistersTheDeviceKeys() {
        val account = registeredAccount()
        launch()
        waitFor("Forgot password?")
        type("Email", account.email)
        type("Password", "wrong password")
        clickSignIn()
        waitFor("401", substring = true)
        assertFalse(tokens.isLoggedIn())

        type("Password", account.password)
        clickSignIn()
        waitFor("Conversations")
        assertTrue(tokens.isLoggedIn())
        // The device's keys can reach the server after the list already shows, so this polls me()
        // until the device this app registered is listed with has_keys; a failed me() gives null,
        // and orEmpty turns it into an empty list, so the loop keeps waiting.
        waitUntil("device keys on the server") {
            val devices = runBlocking { app.sessionManager.me().getOrNull()?.devices.orEmpty() }
            devices.any { it.id == tokens.deviceId && it.has_keys }
        }
    }

    @Test fun a2_twoFactorAccountSignsInWithItsCode() {
        // twoFactor = true gives an account with a TOTP secret and backup codes; totp derives the
        // current code from that secret.
        val account = registeredAccount(twoFactor = true)
        launch()
        type("Email", account.email)
        type("Password", account.password)
        clickSignIn()
        waitFor("Two-factor authentication")
        type("Code", totp(account.secret!!))
        click("Verify")
        waitFor("Conversations")
        assertTrue(tokens.isLoggedIn())
    }

    @Test fun a2_wrongSecondFactorIsRefusedAndABackupCodeSignsIn() {
        val account = registeredAccount(twoFactor = true)
        launch()
        type("Email", account.email)
        type("Password", account.password)
        clickSignIn()
        // The code must be one that can't be valid right now: "000000", unless that is the current
        // TOTP, in which case "999999".
        type("Code", "000000".takeIf { it != totp(account.secret!!) } ?: "999999")
        click("Verify")
        waitFor("Invalid code")
        assertFalse(tokens.isLoggedIn())
        // After the refusal, a backup code is accepted in place of the TOTP.
        type("Code", account.backupCodes.first())
        click("Verify")
        waitFor("Conversations")
    }

    @Test fun a3_registerShowsTheStrengthMeterAndOpensEmailVerification() {
        val email = newEmail()
        launch()
        click("New to Cipher? Create an account")
        type("Display name", "Dora")
        type("Email", email)
        type("Password", "abc")
        // Setting the field's text replaces "abc", so the meter re-rates the new password.
        waitFor("Password strength: Too weak")
        type("Password", "Correct-horse-9")
        waitFor("Password strength: Strong")
        click("Create account")
        waitFor("We sent a 6-digit code to $email.")
        assertTrue(server.lastCode(email) != null)
        // The email stays pending in the token store until it is verified, which is what reopens
        // the code screen at the next launch.
        assertEquals(email, tokens.pendingVerifyEmail)
    }

    @Test fun a3_blankDisplayNameIsRefusedBeforeAnythingIsSent() {
        val email = newEmail()
        launch()
        click("New to Cipher? Create an account")
        type("Email", email)
        type("Password", "Correct-horse-9")
        click("Create account")
        waitFor("Display name is required")
        // No code was ever issued for this email, so the blank name was refused before any
        // register request reached the server.
        assertNull(server.lastCode(email))
    }

    @Test fun a4_pendingVerificationReopensAtColdStartAndTheCodeSignsIn() {
        val email = newEmail()
        // Registering without verifying leaves a pending verification, so the activity opens
        // straight on the code screen.
        runBlocking { app.sessionManager.register(email, "correct horse battery", "Eve").getOrThrow() }
        launch()
        waitFor("We sent a 6-digit code to $email.")
        val code = server.lastCode(email)!!
        // The same guard as for TOTP: a wrong code that can't match the real one.
        type("Verification code", if (code == "000000") "111111" else "000000")
        click("Verify")
        waitFor("Incorrect or expired code — check it or resend.")
        type("Verification code", code)
        click("Verify")
        waitFor("Conversations")
        assertTrue(tokens.isLoggedIn())
        assertNull(tokens.pendingVerifyEmail)
    }

    @Test fun a4_backingOutOfVerificationAbandonsIt() {
        val email = newEmail()
        runBlocking { app.sessionManager.register(email, "correct horse battery", "Eve").getOrThrow() }
        launch()
        click("Back to sign in")
        waitFor("Forgot password?")
        // Backing out clears the pending email, so the next launch starts at sign in rather than
        // verification.
        assertNull(app.sessionManager.pendingVerifyEmail)
    }

    @Test fun a5_resendAsksTheServerForANewCode() {
        val email = newEmail()
        runBlocking { app.sessionManager.register(email, "correct horse battery", "Eve").getOrThrow() }
        launch()
        click("Resend code")
        waitFor("A new code is on its way.")
        // lastCode now holds the resent code, and that code completes verification.
        type("Verification code", server.lastCode(email)!!)
        click("Verify")
        waitFor("Conversations")
    }

    @Test fun a6_forgotPasswordSendsTheResetMail() {
        val account = registeredAccount()
        // This is the code mailed at registration; the reset mail must replace it as the latest
        // one for this email.
        val verifyCode = server.lastCode(account.email)
        launch()
        click("Forgot password?")
        type("Email", account.email)
        click("Send reset link")
        waitFor("If an account exists for ${account.email}, a reset link is on its way. Check your inbox.")
        assertNotEquals(verifyCode, server.lastCode(account.email))
        click("Back to sign in")
        waitFor("Forgot password?")
    }

    /** The sign-in button (the screen's title reads "Sign in" too). */
    private fun clickSignIn() = click("Sign in")
}
