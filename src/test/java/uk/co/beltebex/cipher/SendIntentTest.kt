/*
 * Drives MainActivity with its send-message intent and checks delivery from Bob's side. send
 * builds an explicit intent with recipient and text extras. bobReceives polls Bob's device by
 * bootstrapping, syncing and reading messages until the text arrives. The tests cover delivery by
 * friend name with different letter case, no resend after state restore or a relaunch from
 * Recents, skipping while the app is locked, and whether the shortcuts XML declares the same
 * action and extras MainActivity handles.
 */
package uk.co.beltebex.cipher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.xmlpull.v1.XmlPullParser
import uk.co.beltebex.cipher.security.CredentialRole
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.makeFriends
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

/** I1: "send <text> to <friend>" from outside the app, by MainActivity's send intent. */
@RunWith(AppTestRunner::class)
class SendIntentTest {

    /**
     * setClassName makes the intent explicit, so it reaches MainActivity without resolution.
     */
    private fun send(recipient: String, text: String) = Intent(MainActivity.ACTION_SEND_MESSAGE)
        .setClassName(app, MainActivity::class.java.name)
        .putExtra(MainActivity.EXTRA_RECIPIENT, recipient)
        .putExtra(MainActivity.EXTRA_TEXT, text)

    /** Waits until [bob]'s own device has synced and decrypted [text]; returns every text he has from the app. */
    private fun bobReceives(bob: PeerDevice, text: String): List<String> {
        // texts lives outside the wait lambda so the last read is still there to return once the
        // wait ends.
        var texts = emptyList<String>()
        waitUntil("Bob to receive '$text'") {
            runBlocking {
                // singleOrNull leaves the poll waiting while Bob has no conversation or more than
                // one.
                bob.repository.bootstrap().getOrThrow().conversations.singleOrNull()?.let { chat ->
                    bob.messaging.sync(chat.id)
                    // first() takes the current snapshot; dropping Bob's own messages leaves just
                    // the app's texts, in stored order.
                    texts = bob.messaging.observeMessages(chat.id).first().filter { !it.mine }.map { it.text }
                }
            }
            text in texts
        }
        return texts
    }

    @Test fun i1_sendIntentDeliversTheTextToTheFriendByName() {
        signUp(app.sessionManager)
        val bob = makeFriends(PeerDevice().signUp("Bob"))
        val main = launch(send("bob", "On my way"))
        waitFor("Conversations")
        // A one-element list proves exactly one delivery; the recipient "bob" is lower case, while
        // the friend signed up as "Bob".
        assertEquals(listOf("On my way"), bobReceives(bob, "On my way"))
        // Sending must not open the chat, so its settings entry is absent.
        assertFalse(shows("Chat settings"))
        // Recreated from its saved state (the phone turned), or reopened from Recents, it sends nothing again.
        val saved = Bundle().also { main.saveInstanceState(it) }
        // The restored activity gets the same send intent with a saved bundle and must not deliver
        // it again.
        Robolectric.buildActivity(MainActivity::class.java, send("bob", "On my way")).setup(saved)
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is the flag Android sets on a relaunch from Recents.
        launch(send("bob", "On my way").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        launch(send("bob", "See you"))
        // Any resend would show up as a duplicate "On my way" and break this exact match.
        assertEquals(listOf("On my way", "See you"), bobReceives(bob, "See you"))
    }

    @Test fun i1_sendIntentIsSkippedWhileTheAppIsLocked() {
        signUp(app.sessionManager)
        val bob = makeFriends(PeerDevice().signUp("Bob"))
        appDeps.lockStore().setCredential(LockScope.App, CredentialRole.PRIMARY, LockMethod.PIN, "2468")
        // The PIN is set before launch, so the intent arrives while locked; Bob later holding only
        // "unlocked" shows the first text was never sent.
        launch(send("Bob", "while locked"))
        waitFor("Cipher is locked")
        appDeps.lockStore().clearCredential(LockScope.App, CredentialRole.PRIMARY)
        launch(send("Bob", "unlocked"))
        assertEquals(listOf("unlocked"), bobReceives(bob, "unlocked"))
    }

    @Test fun i1_shortcutsDeclareTheSendCapabilityMainActivityHandles() {
        val main = ComponentName(app, MainActivity::class.java)
        // The activity's "android.app.shortcuts" meta-data holds the resource id of the shortcuts
        // XML.
        val xml = app.packageManager.getActivityInfo(main, PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts")
        val parser = app.resources.getXml(xml)
        val ns = "http://schemas.android.com/apk/res/android"
        var inCapability = false
        val intent = mutableMapOf<String, String?>()
        val keys = mutableListOf<String?>()
        // inCapability is true only between the start and end tags of the CREATE_MESSAGE
        // capability, so intents and parameters elsewhere are ignored.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // The end tag is handled before the start-tag filter, which would otherwise skip it
            // with continue.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "capability") inCapability = false
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "capability" -> inCapability = parser.getAttributeValue(ns, "name") == "actions.intent.CREATE_MESSAGE"
                "intent" -> if (inCapability) listOf("action", "targetClass", "targetPackage").forEach { intent[it] = parser.getAttributeValue(ns, it) }
                "parameter" -> if (inCapability) keys += parser.getAttributeValue(ns, "key")
            }
        }
        assertEquals(mapOf("action" to MainActivity.ACTION_SEND_MESSAGE, "targetClass" to main.className, "targetPackage" to app.packageName), intent)
        // The parameter keys must appear in this order, recipient first.
        assertEquals(listOf(MainActivity.EXTRA_RECIPIENT, MainActivity.EXTRA_TEXT), keys)
        // The action must also resolve to MainActivity through the package manager, not only
        // appear in the XML.
        val handlers = app.packageManager.queryIntentActivities(Intent(MainActivity.ACTION_SEND_MESSAGE).setPackage(app.packageName), 0)
        assertTrue(handlers.any { it.activityInfo.name == main.className })
    }
}
