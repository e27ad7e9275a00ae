/*
 * Exercises LockStore directly, with no screen: secrets are compared exactly and survive a new
 * store built on the same app, misses are counted per scope until a timed lockout, duress
 * credentials need a differing primary, and a conversation borrows the Internal credentials until
 * it has its own. Each test builds state through setCredential and reads it back through verify.
 */
package uk.co.beltebex.cipher.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.security.CredentialRole.DURESS
import uk.co.beltebex.cipher.security.CredentialRole.PRIMARY
import uk.co.beltebex.cipher.security.LockScope.App
import uk.co.beltebex.cipher.security.LockScope.Internal
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps

/** LockStore's rules the lock jobs rest on: hashing, per-gate lockout, duress, the Internal fallback. */
@RunWith(AppTestRunner::class)
class LockStoreTest {
    private val store get() = appDeps.lockStore()

    @Test fun onlyTheSecretVerifiesAndTheHashOutlivesTheProcess() {
        store.setCredential(App, PRIMARY, LockMethod.PASSWORD, "open sesame")
        // A trailing space is enough to fail, and Failure(4) is what a first miss returns.
        assertEquals(VerifyResult.Failure(4), store.verify(App, "open sesame "))
        // A fresh store reads the salted hash back from disk.
        val reopened = LockStore(app)
        // The new store reports the method saved through the first one.
        assertEquals(LockMethod.PASSWORD, reopened.lockMethod.value)
        assertEquals(VerifyResult.PrimarySuccess, reopened.verify(App, "open sesame"))
    }

    @Test fun failuresCountPerGateAndEndInATimedLockout() {
        store.setCredential(App, PRIMARY, LockMethod.PIN, "2468")
        store.setCredential(Internal, PRIMARY, LockMethod.PIN, "1357")
        repeat(3) { store.verify(App, "0000") }
        // A success starts the count afresh.
        assertEquals(VerifyResult.PrimarySuccess, store.verify(App, "2468"))
        repeat(4) { store.verify(App, "0000") }
        // Internal's first miss still gives Failure(4), so App's four misses don't count there.
        assertEquals(VerifyResult.Failure(4), store.verify(Internal, "0000"))
        // The fifth miss in a row at App gives LockedOut(30).
        assertEquals(VerifyResult.LockedOut(30), store.verify(App, "0000"))
        assertTrue(store.verify(App, "0000") is VerifyResult.LockedOut)
        // The right PIN waits out the lockout too.
        assertTrue(store.verify(App, "2468") is VerifyResult.LockedOut)
        // Thirty-one seconds on, App's lockout reads 0 remaining, and Internal was never locked
        // out.
        assertEquals(0L, store.lockoutSecondsRemaining(App, System.currentTimeMillis() + 31_000))
        assertEquals(0L, store.lockoutSecondsRemaining(Internal))
    }

    @Test fun duressNeedsAPrimaryMustDifferFromItAndCarriesItsDepth() {
        assertEquals(SetCredentialResult.NEEDS_PRIMARY, store.setCredential(App, DURESS, LockMethod.PIN, "1357"))
        store.setCredential(App, PRIMARY, LockMethod.PIN, "2468")
        // Rejected although the method differs, so the secret itself is compared with the
        // primary's.
        assertEquals(SetCredentialResult.MUST_DIFFER, store.setCredential(App, DURESS, LockMethod.PASSWORD, "2468"))
        store.setCredential(App, DURESS, LockMethod.PASSWORD, "1357", WipeDepth.SOFT_RECOVERABLE)
        assertEquals(VerifyResult.DuressSuccess(App, WipeDepth.SOFT_RECOVERABLE), store.verify(App, "1357"))
        // The rule holds both ways: a new primary may not equal the duress secret.
        assertEquals(SetCredentialResult.MUST_DIFFER, store.setCredential(App, PRIMARY, LockMethod.PIN, "1357"))
    }

    @Test fun aLockedChatUsesTheMessageLockUntilItHasItsOwn() {
        val chat = LockScope.Conversation("c1")
        store.setConversationLocked("c1", true)
        // Marked locked, but nothing to unlock with: not enforced.
        assertFalse(store.isConversationLocked("c1"))
        store.setCredential(Internal, PRIMARY, LockMethod.PASSWORD, "inner")
        store.setCredential(Internal, DURESS, LockMethod.PIN, "0000", WipeDepth.LOCAL)
        // Once Internal has a primary, the flag is enforced.
        assertTrue(store.isConversationLocked("c1"))
        assertEquals(LockMethod.PASSWORD, store.effectiveMethod(chat))
        assertEquals(VerifyResult.PrimarySuccess, store.verify(chat, "inner"))
        // A duress match through the fallback reports Internal as its scope, not the chat.
        assertEquals(VerifyResult.DuressSuccess(Internal, WipeDepth.LOCAL), store.verify(chat, "0000"))
        // The chat's failures count at its own gate, not the message lock's.
        repeat(5) { store.verify(chat, "guess") }
        // Internal's first miss gives Failure(4) after the chat's five misses, so the chat's gate
        // keeps its own count.
        assertEquals(VerifyResult.Failure(4), store.verify(Internal, "guess"))
        store.setCredential(chat, PRIMARY, LockMethod.PIN, "4321")
        assertEquals(LockMethod.PIN, store.effectiveMethod(chat))
        // Failure(4) here, not a lockout after the five misses above, shows that setting the
        // chat's credential cleared its count; the Internal password no longer opens it.
        assertEquals(VerifyResult.Failure(4), store.verify(chat, "inner"))
        assertEquals(VerifyResult.PrimarySuccess, store.verify(chat, "4321"))
    }
}
