/*
 * Exercises the car messaging session end to end, using the app as it runs under test. Each test
 * starts the session in a TestCarContext built on the app, then reads the Screen that
 * TestScreenManager holds on top. Screens load their data asynchronously, so templates are read by
 * calling onGetTemplate again and again inside waitUntil until they stop loading or change type.
 * The car code and the tests share the dependencies from carDeps(app). A lock, a sync or a server
 * read made by a test is therefore what the car screens see. Replies, mark-as-read and contact
 * clicks go through the delegates on template items, each given an empty OnDoneCallback.
 */
package uk.co.beltebex.cipher.car

import android.content.Intent
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.messaging.model.ConversationItem
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.security.CredentialRole
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.makeFriends
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.storedTexts
import uk.co.beltebex.cipher.testing.waitUntil

/** The head unit (androidx.car.app testing host) starting the car service's session. */
@RunWith(AppTestRunner::class)
class CarAppTest {
    /**
     * Built on the test application, so the car screens' lookups through carDeps(app) reach the
     * same stores the tests change.
     */
    private val carContext = TestCarContext.createCarContext(app)
    /**
     * A getter rather than a stored value, so every read reflects the stack after any push or pop.
     */
    private val screens get() = carContext.getCarService(TestScreenManager::class.java)

    /**
     * Resuming the session has it push its first screen, and that screen is read back from the top
     * of the stack.
     */
    private fun startCar(): Screen {
        SessionController(CipherCarAppService().onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        return screens.top
    }

    /**
     * The car side's API client, used to check the server's own view, such as unread counts,
     * rather than the local database.
     */
    private val appApi: CipherApi get() = carDeps(app).api()

    /**
     * OnDoneCallback's methods all have default bodies, so an empty object satisfies delegates
     * that require a callback.
     */
    private fun done() = object : OnDoneCallback {}

    @Test fun r1_signedOutShowsTheSignInPrompt() {
        // No signUp has run, so the session starts signed out and its first template is a
        // MessageTemplate.
        val template = startCar().onGetTemplate() as MessageTemplate
        assertTrue(template.message.toString().contains("sign in"))
    }

    @Test fun r2_lockedPhoneShowsTheLockedTemplate() {
        signUp(app.sessionManager)
        // An app-scope PIN makes the phone app count as locked before the car session starts, so
        // startCar lands on LockedScreen.
        carDeps(app).lockStore().setCredential(LockScope.App, CredentialRole.PRIMARY, LockMethod.PIN, "2468")
        val screen = startCar()
        assertTrue(screen is LockedScreen)
        assertTrue((screen.onGetTemplate() as MessageTemplate).message.toString().contains("locked"))
        // A list made while locked loads once the phone app is unlocked.
        val list = ConversationListScreen(carContext)
        // The list was created while locked, and its template is polled until it changes after
        // unlockApp.
        carDeps(app).lockManager().unlockApp()
        // The new account has no chats, so the loaded list shows the empty-state message; the as?
        // cast keeps polling while it still returns another template.
        waitUntil("the list after the unlock") { (list.onGetTemplate() as? MessageTemplate)?.message.toString() == "No conversations yet." }
    }

    private fun conversationItems(screen: Screen): List<ConversationItem> {
        // The as? cast returns null, and so keeps waiting, while the screen still returns a
        // non-list template such as a loading message.
        waitUntil("the conversations") { (screen.onGetTemplate() as? ListTemplate)?.isLoading == false }
        // Every item is expected to be a ConversationItem; a plain Row here throws
        // ClassCastException.
        return (screen.onGetTemplate() as ListTemplate).singleList!!.items.map { it as ConversationItem }
    }

    @Test fun r3_r4_conversationsWithRecentMessagesReplyAndMarkRead() {
        signUp(app.sessionManager, name = "Alice")
        val peer = PeerDevice().signUp("Bob")
        val chat = directChatWith(peer)
        runBlocking { (1..6).forEach { peer.messaging.sendText(chat, "m$it") } }
        // The sync stores the six messages locally before the car reads the conversation list.
        runBlocking { carDeps(app).messaging().sync(chat) }

        val item = conversationItems(startCar()).single()
        assertEquals("Bob", item.title.toString())
        assertEquals("Alice", item.self.name)
        // Of m1 to m6, the item carries only the last five, oldest first, so m1 drops out.
        assertEquals(listOf("m2", "m3", "m4", "m5", "m6"), item.messages.map { it.body.toString() })

        item.conversationCallbackDelegate.sendTextReply("from the car", done())
        // Success is checked at the peer's stored texts, because the reply has to pass through the
        // server.
        waitUntil("the reply to arrive") { "from the car" in peer.storedTexts(chat) }
        item.conversationCallbackDelegate.sendMarkAsRead(done())
        // Read state is checked through the server's bootstrap, polled until this chat's unread
        // count reaches 0.
        waitUntil("the chat to be read") { runBlocking { appApi.bootstrap() }.conversations.single().unread == 0 }
    }

    @Test fun r5_newMessageStartsTheDirectChatOrToastsA403() {
        signUp(app.sessionManager)
        val bob = PeerDevice().signUp("Bob")
        val carol = PeerDevice().signUp("Carol")
        makeFriends(bob)
        makeFriends(carol)
        startCar()
        // Pushed above whatever screen startCar left, so screens.top is the contact picker.
        screens.push(NewMessageScreen(carContext))
        val picker = screens.top
        waitUntil("the friends") { (picker.onGetTemplate() as? ListTemplate)?.isLoading == false }
        // Reads the template afresh on each call, so rows reflect the picker's current state.
        fun row(name: String) = (picker.onGetTemplate() as ListTemplate).singleList!!.items
            .map { it as Row }.single { it.title.toString() == name }

        row("Bob").onClickDelegate!!.sendClick(done())
        // Clicking a friend's row pushes the thread screen for the new direct chat.
        waitUntil("the thread") { screens.top is ConversationThreadScreen }

        // Carol drops the friendship after the picker has already loaded, so her row is still
        // shown but the server refuses the chat; the app shows a toast and pushes no thread.
        runBlocking { carol.api.unfriend(carDeps(app).tokenStore().accountId!!) }
        row("Carol").onClickDelegate!!.sendClick(done())
        val toasts = { carContext.getCarService(TestAppManager::class.java).toastsShown }
        waitUntil("the toast") { toasts().isNotEmpty() }
        assertEquals("You're not connected to them", toasts().single().toString())
    }
}
