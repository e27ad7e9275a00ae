/*
 * Exercises the app lock, the message lock, duress unlock and wipes through the Compose UI under
 * Robolectric, and checks the results against LockStore. Some tests use unlockedWith, which stores
 * a credential and marks the session unlocked so they start past the gate. Others store a
 * credential before launch so the gate comes first. Leaving and returning is simulated with pause,
 * stop, restart and resume, and ShadowSystemClock moves time forward for the auto-lock delay. A
 * lockout persisting across a restart is checked by destroying the activity and launching again.
 */
package uk.co.beltebex.cipher.security

import android.hardware.biometrics.BiometricManager
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowViewRootImpl
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.clickAfter
import uk.co.beltebex.cipher.testing.clickTab
import uk.co.beltebex.cipher.testing.drawPattern
import uk.co.beltebex.cipher.testing.enterPassword
import uk.co.beltebex.cipher.testing.enterPin
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.node
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.scrollTo
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.flipSwitchBeside
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitGone
import uk.co.beltebex.cipher.testing.waitUntil

/** The app lock, its duress unlock and wipes, as set in Settings and met at the gate (jobs L1-L11). */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLockTest {

    private val store get() = appDeps.lockStore()

    /** Signed in, with [method] set as the app lock and this session already unlocked. */
    private fun unlockedWith(method: LockMethod, secret: String) {
        signUp(app.sessionManager)
        store.setCredential(LockScope.App, CredentialRole.PRIMARY, method, secret)
        // Without this, launch would stop at the gate instead of showing the conversation list.
        appDeps.lockManager().unlockApp()
    }

    /**
     * Opens the Settings tab from the Settings entry and scrolls to the requested section, which
     * defaults to the app lock.
     */
    private fun openSettings(section: String = "App lock") {
        click("Settings")
        waitFor("Profile")
        clickTab("Settings")
        scrollTo(section)
    }

    /** [n] wrong passwords, each answered before the next, as a person types them. */
    private fun guessWrong(n: Int) = repeat(n) {
        enterPassword("guess $it")
        // The count is 4 − it: the first wrong guess (it = 0) shows 4 attempts left and the fourth
        // (it = 3) shows 1. A fifth wrong guess therefore reaches the lockout. Waiting for each
        // message keeps one guess from overtaking the previous one.
        waitFor("Incorrect — ${4 - it} attempts left")
    }

    @Test fun l1_setOrChangeTheAppLock() {
        signUp(app.sessionManager)
        launch()
        openSettings()
        clickAfter("App lock", "Pattern")
        drawPattern(0, 1, 2, 5, 8)
        waitFor("Enter it again to confirm")
        // The same pattern is drawn a second time to confirm it.
        drawPattern(0, 1, 2, 5, 8)
        // The lock holds from the moment it is set.
        waitFor("Cipher is locked")
        // Draws the new pattern to pass the gate that appeared as soon as the lock was set.
        drawPattern(0, 1, 2, 5, 8)
        openSettings()
        clickAfter("App lock", "Password")
        enterPassword("open sesame", "Next")
        enterPassword("open sesame", "Next")
        waitFor("Change password")
        // The password now verifies as the primary credential, so it replaced the pattern.
        assertEquals(VerifyResult.PrimarySuccess, store.verify(LockScope.App, "open sesame"))
    }

    @Test fun l2_turnTheAppLockOff() {
        unlockedWith(LockMethod.PIN, "2468")
        // A duress PIN is added so the test can show that turning the lock off removes it too.
        store.setCredential(LockScope.App, CredentialRole.DURESS, LockMethod.PIN, "1357")
        launch()
        openSettings()
        clickAfter("App lock", "None")
        click("Turn off")
        waitGone("Auto-lock")
        assertEquals(LockMethod.NONE, store.lockMethod.value)
        assertFalse(store.hasCredential(LockScope.App, CredentialRole.DURESS))
    }

    @Test fun l3_biometricUnlockOnAndOff() {
        // Robolectric's biometric manager reports a strong biometric that can authenticate, which
        // the app requires before the switch takes effect.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            setCanAuthenticate(true)
        }
        unlockedWith(LockMethod.PIN, "2468")
        val activity = launch()
        openSettings()
        // flipSwitchBeside returns the switch's new state, which must match the stored flag.
        assertTrue(flipSwitchBeside("Unlock with biometrics"))
        assertTrue(store.biometricEnabled.value)
        // Away and back with the immediate auto-lock: the gate offers the fingerprint at once.
        activity.pause().stop().restart().resume()
        waitFor("Unlock with fingerprint")
        // Completes the prompt that the gate opened on its own.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Conversations")
        openSettings()
        assertFalse(flipSwitchBeside("Unlock with biometrics"))
        assertFalse(store.biometricEnabled.value)
    }

    @Test fun l4_chooseTheAutoLockDelay() {
        unlockedWith(LockMethod.PIN, "2468")
        launch()
        openSettings()
        scrollTo("5 minutes")
        click("5 minutes")
        assertEquals(AutoLockDelay.FIVE_MINUTES, store.autoLockDelay.value)
        // Kept for the next start, where MainActivity reads it.
        assertEquals(AutoLockDelay.FIVE_MINUTES, LockStore(app).autoLockDelay.value)
    }

    @Test fun l5_setTheAppDuressUnlockAndWipeDepth() {
        unlockedWith(LockMethod.PIN, "2468")
        launch()
        openSettings()
        scrollTo("Set up duress unlock")
        click("Set up duress unlock")
        click("This device + server")
        click("Next")
        enterPin("2468")
        enterPin("2468")
        // A duress PIN equal to the primary one is refused, and the setup flow must be started
        // again.
        waitFor("That matches your other unlock — pick something different.")
        click("Set up duress unlock")
        click("This device + server")
        click("Next")
        enterPin("1357")
        enterPin("1357")
        waitFor("Duress set · wipe: This device + server")
        // The duress PIN verifies as duress for the app scope, with the wipe depth chosen in the
        // dialog.
        assertEquals(VerifyResult.DuressSuccess(LockScope.App, WipeDepth.LOCAL_AND_SERVER), store.verify(LockScope.App, "1357"))
    }

    @Test fun l6_removeTheAppDuressUnlock() {
        unlockedWith(LockMethod.PIN, "2468")
        store.setCredential(LockScope.App, CredentialRole.DURESS, LockMethod.PIN, "1357")
        launch()
        openSettings()
        scrollTo("Remove duress unlock")
        click("Remove duress unlock")
        waitFor("Set up duress unlock")
        // The credential is gone from the store, not only from the screen.
        assertFalse(store.hasCredential(LockScope.App, CredentialRole.DURESS))
    }

    @Test fun l7_restoreHiddenHistory() {
        unlockedWith(LockMethod.PIN, "2468")
        val chat = directChatWith(PeerDevice().signUp("Bob", online = false))
        runBlocking { appDeps.messaging().sendText(chat, "kept safe") }
        val activity = launch().get()
        // Calls the wipe directly with the recoverable depth, so the history is hidden but can be
        // restored from Settings.
        activity.wipeController.wipe(LockScope.App, WipeDepth.SOFT_RECOVERABLE)
        openSettings()
        scrollTo("Restore message history")
        click("Restore message history")
        // The restore entry disappears once it has been used, and the chat below shows the message
        // again.
        waitGone("Restore message history")
        click("Back")
        click("Bob")
        waitFor("kept safe")
    }

    @Test fun l8_setAndRemoveTheMessageLock() {
        signUp(app.sessionManager)
        launch()
        openSettings("Message lock")
        clickAfter("Message lock", "PIN")
        enterPin("8642")
        enterPin("8642")
        waitFor("Locked chats ask for your PIN.")
        // The message lock is stored under the Internal scope, separate from the app lock.
        assertEquals(VerifyResult.PrimarySuccess, store.verify(LockScope.Internal, "8642"))
        clickAfter("Message lock", "None")
        click("Turn off")
        waitGone("Locked chats ask for your PIN.")
        assertEquals(LockMethod.NONE, store.internalLockMethod.value)
    }

    @Test fun l9_unlockWithWrongSecretsCountingTowardsLockout() {
        signUp(app.sessionManager)
        store.setCredential(LockScope.App, CredentialRole.PRIMARY, LockMethod.PASSWORD, "open sesame")
        val activity = launch()
        waitFor("Enter your password to open Cipher")
        // Four wrong guesses and then the right password. If the count were not reset on success,
        // the next round would lock out sooner.
        guessWrong(4)
        enterPassword("open sesame")
        waitFor("Conversations")
        // Locked again on return (the delay is "On app close"): the count started afresh.
        activity.pause().stop().restart().resume()
        guessWrong(4)
        enterPassword("guess 5")
        // Four wrong guesses plus this fifth one reach the limit and start a 30 s lockout.
        waitFor("Too many attempts. Try again in 30s")
        // Disabled sits on the Unlock node's parent in the semantics tree, so the check reads it
        // there.
        assertTrue(node("Unlock")!!.parent!!.config.contains(SemanticsProperties.Disabled))
        // The lockout outlasts a restart of the app.
        activity.pause().stop().destroy()
        launch()
        // Matched as a substring, since the seconds remaining may have changed after the restart.
        waitFor("Too many attempts", substring = true)
        assertTrue(node("Unlock")!!.parent!!.config.contains(SemanticsProperties.Disabled))
    }

    @Test fun l9_aPatternDrawnAfterTheWindowNarrowsStillUnlocks() {
        signUp(app.sessionManager)
        store.setCredential(LockScope.App, CredentialRole.PRIMARY, LockMethod.PATTERN, "0-3-6-7-8")
        val window = launch().get().window.decorView
        // Too short to count: the grid has had a touch, so its touch handler runs.
        drawPattern(0, 1, 2)
        // The width before resizing, to compare against once the window is laid out again.
        val wide = window.width
        // As split screen narrows the window: the same activity is laid out again, smaller.
        RuntimeEnvironment.setQualifiers("w240dp")
        // The new qualifiers only take effect after dispatching a resize to the existing view
        // root, so the same activity lays itself out again.
        Shadow.extract<ShadowViewRootImpl>(window.viewRootImpl).callDispatchResized()
        waitUntil("the narrower window") { window.width < wide }
        // The same pattern drawn on the smaller grid must still unlock, so touches map to dots by
        // the new layout.
        drawPattern(0, 3, 6, 7, 8)
        waitFor("Conversations")
    }

    @Test fun l10_duressUnlockOpensNormallyAndWipes() {
        signUp(app.sessionManager)
        val peer = PeerDevice().signUp("Bob", online = false)
        val chat = directChatWith(peer)
        runBlocking { appDeps.messaging().sendText(chat, "to be wiped") }
        store.setCredential(LockScope.App, CredentialRole.PRIMARY, LockMethod.PIN, "2468")
        // Duress is given the deepest wipe depth, covering this device and the server.
        store.setCredential(LockScope.App, CredentialRole.DURESS, LockMethod.PIN, "1357", WipeDepth.LOCAL_AND_SERVER)
        launch()
        enterPin("1357")
        waitFor("Conversations")
        // Duress opens the app like a normal unlock; the only sign of it in the store is
        // duressActive.
        assertTrue(store.duressActive.value)
        // The wipe is checked in three places: the app's local messages for the chat, the chat's
        // messages as the peer reads them from the server, and the peer's friend list.
        waitUntil("the wipe here and on the server") {
            runBlocking {
                appDeps.messaging().observeMessages(chat).first().isEmpty() &&
                    peer.api.messages(chat).messages.isEmpty() && peer.api.friends().isEmpty()
            }
        }
    }

    @Test fun l11_autoLockAfterTheDelayInTheBackground() {
        unlockedWith(LockMethod.PATTERN, "0-3-6-7-8")
        store.setAutoLockDelay(AutoLockDelay.ONE_MINUTE)
        val activity = launch()
        waitFor("Conversations")
        activity.pause().stop()
        // 50 s in the background is under the one-minute delay, so the app must open without the
        // gate.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        activity.restart().resume()
        waitFor("Conversations")
        assertFalse(shows("Cipher is locked"))
        activity.pause().stop()
        // 61 s is past the one-minute delay, so the gate must appear on return.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        activity.restart().resume()
        waitFor("Cipher is locked")
        drawPattern(0, 3, 6, 7, 8)
        waitFor("Conversations")
    }
}
