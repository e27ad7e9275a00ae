/*
 * Launches MainActivity under AppTestRunner in three start states: signed out, signed in, and
 * signed in with an app PIN. Each test checks which first screen appears, by its visible text.
 */
package uk.co.beltebex.cipher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.security.CredentialRole
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.security.WipeDepth
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test fun signedOutStartShowsTheLoginScreen() {
        launch()
        waitFor("Sign in")
        assertTrue(shows("Forgot password?"))
    }

    @Test fun signedInStartShowsTheConversationList() {
        signUp(app.sessionManager)
        launch()
        waitFor("Conversations")
        assertTrue(!shows("Sign in"))
    }

    @Test fun lockedStartAsksForThePinAndUnlocks() {
        signUp(app.sessionManager)
        val activity = launch().get()
        // The PIN is set on the running activity's lockStore after launch, and the test still
        // expects the lock screen to appear.
        activity.lockStore.setCredential(LockScope.App, CredentialRole.PRIMARY, LockMethod.PIN, "2468")
        waitFor("Cipher is locked")
        "1111".forEach { click("$it") }
        click("OK")
        waitFor("Incorrect", substring = true)
        "2468".forEach { click("$it") }
        click("OK")
        waitFor("Conversations")
    }
}
