/*
 * Drives the conversation list through the UI and checks each action against what the server
 * reports afterwards. Chats are groups with no other members made through the app's own API, or
 * groups made by Bob's device where unread counts or friend requests are needed. Mute, archive and
 * folder state is read back through bootstrap or listFolders rather than from the screen alone.
 * Some state is set straight through the repository or API, and the list only shows it after a
 * load, so tests either set it before launch or leave the list and return to it.
 */
package uk.co.beltebex.cipher.ui.messaging

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.screenTexts
import uk.co.beltebex.cipher.data.dto.ConversationSummaryDto
import uk.co.beltebex.cipher.data.dto.FolderCreateRequest
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.data.dto.GroupCreateRequest
import uk.co.beltebex.cipher.data.dto.SetFolderRequest
import uk.co.beltebex.cipher.security.CredentialRole
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.longClick
import uk.co.beltebex.cipher.testing.myCode
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitGone
import uk.co.beltebex.cipher.testing.waitUntil

/** C1–C9: the chat list, its long-press actions, the archive and folders. */
@RunWith(AppTestRunner::class)
class ConversationListTest {

    /**
     * A getter, so each use asks appDeps for the API at that moment instead of keeping one fetched
     * at construction.
     */
    private val api get() = appDeps.api()

    /** Signs the app in with chats named [names] (groups of one), newest last. */
    private fun signedInWith(vararg names: String): List<String> {
        signUp(app.sessionManager)
        // One group per name in the order given, so the last name is the most recently created
        // chat.
        return runBlocking { names.map { api.createGroup(GroupCreateRequest(it, emptyList())).id } }
    }

    /**
     * Null once the server no longer lists the chat, which is how deletion is checked.
     */
    private fun chat(id: String): ConversationSummaryDto? = runBlocking { api.bootstrap().conversations.firstOrNull { it.id == id } }

    /**
     * Whole seconds from now until the mute ends; it throws if the chat has no end time, and
     * truncation plus the time since the tap is why callers allow up to 60 s below the preset.
     */
    private fun mutedForSeconds(id: String): Long =
        Duration.between(Instant.now(), Instant.parse(chat(id)!!.notify_muted_until!!)).seconds

    @Test fun c1_listShowsChatsWithUnreadMarksAndRequestBadgeAndFollowsChanges() {
        signUp(app.sessionManager)
        val me = app.tokenStore.accountId!!
        val bob = PeerDevice().signUp("Bob")
        val team = runBlocking {
            // Bob's friend request to the app's own code is what makes the Friends badge count one
            // pending request.
            bob.api.sendFriendRequest(FriendRequestCreate(code = myCode()))
            bob.repository.createGroup("Team", listOf(me)).getOrThrow().id.also { bob.messaging.sendText(it, "hi") }
        }
        // Mute and a PIN chat lock are set before launch so the first load shows them beside the
        // unread count.
        runBlocking { appDeps.repository().setMuted(team, true) }
        appDeps.lockStore().setCredential(LockScope.Conversation(team), CredentialRole.PRIMARY, LockMethod.PIN, "1357")
        appDeps.lockStore().setConversationLocked(team, true)
        launch()
        waitFor("1 unread")
        assertTrue(shows("Team") && shows("Muted") && shows("Locked chat") && shows("Friends (1 pending requests)"))
        // A new message that the app's MessagingManager syncs reloads the list.
        runBlocking {
            bob.messaging.sendText(team, "again")
            appDeps.messaging().sync(team)
        }
        waitFor("2 unread")
    }

    @Test fun c2_tappingAChatOpensIt() {
        signedInWith("Team")
        launch()
        click("Team")
        waitFor("Chat settings")
        // The list's title going away shows the chat replaced the list screen.
        waitGone("Conversations")
    }

    @Test fun c3_muteForAnHour() {
        val (team) = signedInWith("Team")
        launch()
        longClick("Team")
        click("Mute")
        click("1 hour")
        waitFor("Muted")
        // One hour is 3,600 s; the lower bound of 3,540 leaves a minute for the delay between the
        // tap and this read.
        assertTrue(mutedForSeconds(team) in 3540..3600)
    }

    @Test fun c4_unmute() {
        val (team) = signedInWith("Team")
        runBlocking { appDeps.repository().setMuted(team, true) }
        launch()
        waitFor("Muted")
        longClick("Team")
        click("Unmute")
        waitGone("Muted")
        assertFalse(chat(team)!!.notify_muted)
    }

    @Test fun c5_archiveHidesTheChat() {
        val (team) = signedInWith("Team")
        launch()
        longClick("Team")
        click("Archive")
        // An archived chat leaves the main list, which is then empty.
        waitFor("No chats yet")
        assertTrue(chat(team)!!.archived)
    }

    @Test fun c6_archivedScreenListsAndUnarchives() {
        val (team) = signedInWith("Team")
        runBlocking { appDeps.repository().setArchived(team, true) }
        launch()
        waitFor("No chats yet")
        click("Archived")
        longClick("Team")
        click("Unarchive")
        // Unarchiving removes the chat from the archive screen, leaving it empty.
        waitFor("No archived chats")
        assertFalse(chat(team)!!.archived)
    }

    @Test fun c7_deleteAfterConfirming() {
        val (team) = signedInWith("Team")
        launch()
        longClick("Team")
        click("Delete")
        waitFor("Delete chat?")
        // The first Delete was the menu item; this one is the confirming button in the dialog.
        click("Delete")
        waitFor("No chats yet")
        assertNull(chat(team))
    }

    @Test fun c8_createRenameCollapseAndDeleteAFolder() {
        val (team) = signedInWith("Team")
        launch()
        click("New folder")
        type("Folder name", "Work")
        click("Create")
        waitFor("Work")
        val work = runBlocking { api.listFolders().single() }
        assertEquals("Work", work.name)
        // The chat is filed through the API rather than the UI so the collapse check below has a
        // chat under the folder.
        runBlocking { api.setConversationFolder(team, SetFolderRequest(work.id)) }

        click("Folder options")
        click("Rename")
        type("Folder name", "Jobs")
        click("Save")
        waitFor("Jobs")
        assertEquals("Jobs", runBlocking { api.listFolders().single().name })

        // The folder's chats fold away under its header and come back.
        waitFor("Team")
        click("Jobs")
        waitGone("Team")
        click("Jobs")
        waitFor("Team")

        click("Folder options")
        click("Delete")
        waitFor("Delete folder?")
        // Waiting for the options menu to close makes sure the next Delete hits the dialog button,
        // not the menu item of the same name.
        waitGone("Rename")
        click("Delete")
        waitGone("Jobs")
        assertTrue(runBlocking { api.listFolders() }.isEmpty())
        // Deleting the folder leaves its chat in no folder rather than deleting the chat.
        assertNull(chat(team)!!.folder_id)
    }

    @Test fun c9_moveToAFolderToUnsortedAndIntoANewFolder() {
        val (team) = signedInWith("Team")
        val work = runBlocking { api.createFolder(FolderCreateRequest("Work")) }
        launch()
        longClick("Team")
        click("Move to folder")
        click("Work")
        // With its only chat filed, no Unsorted header is shown.
        waitUntil("the move") { chat(team)!!.folder_id == work.id && !shows("Unsorted") }

        longClick("Team")
        click("Move to folder")
        click("Unsorted")
        // The Unsorted header reappears as soon as a chat has no folder.
        waitUntil("the move to Unsorted") { chat(team)!!.folder_id == null && shows("Unsorted") }

        longClick("Team")
        click("Move to folder")
        click("New folder…")
        type("Folder name", "Family")
        click("Create")
        waitFor("Family")
        val family = runBlocking { api.listFolders() }.single { it.name == "Family" }
        // Creating a folder from the move menu also files the chat into it.
        assertEquals(family.id, chat(team)!!.folder_id)
    }

    @Test fun foldersGroupChatsInServerOrderWithUnsortedLast() {
        val (a, b, _) = signedInWith("Alpha", "Beta", "Gamma")
        launch()
        // With no folders the list is flat, newest first.
        waitFor("Gamma")
        // Gamma was created last, so newest first puts it at the top.
        assertEquals(listOf("Gamma", "Beta", "Alpha"), screenTexts().filter { it in setOf("Alpha", "Beta", "Gamma") })
        assertFalse(shows("Unsorted"))
        runBlocking {
            val first = api.createFolder(FolderCreateRequest("First"))
            val second = api.createFolder(FolderCreateRequest("Second"))
            api.createFolder(FolderCreateRequest("Empty"))
            // Alpha goes into the second folder and Beta into the first, crossing the flat order
            // so that folder order, not recency, must decide the result.
            api.setConversationFolder(a, SetFolderRequest(second.id))
            api.setConversationFolder(b, SetFolderRequest(first.id))
        }
        // Coming back to the list reloads it.
        click("Archived")
        // Gamma vanishing confirms the archive screen is up before Back is pressed.
        waitGone("Gamma")
        click("Back")
        waitFor("Unsorted")
        // Folders keep creation order with their chats under them, the empty folder is still
        // shown, and the unfiled Gamma comes last under Unsorted.
        val order = listOf("First", "Beta", "Second", "Alpha", "Empty", "Unsorted", "Gamma")
        assertEquals(order, screenTexts().filter { it in order })
    }

    @Test fun mutePresetsSendTheirDurations() {
        val (team) = signedInWith("Team")
        launch()
        val zone = ZoneId.systemDefault()
        // Next local midnight in the device's zone, the expected end for the end-of-day preset.
        val endOfDay = ZonedDateTime.now(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant()
        for ((preset, check) in listOf<Pair<String, () -> Boolean>>(
            "3 hours" to { mutedForSeconds(team) in 10740..10800 },
            "Until end of day" to { Duration.between(endOfDay, Instant.parse(chat(team)!!.notify_muted_until)).abs().seconds <= 60 },
            "Until I turn it back on" to { chat(team)!!.notify_muted_until == null },
        )) {
            longClick("Team")
            click("Mute")
            click(preset)
            waitFor("Muted")
            assertTrue(preset, chat(team)!!.notify_muted && check())
            // Unmuting after each preset means the next wait for Muted can't be met by the
            // previous preset.
            longClick("Team")
            click("Unmute")
            waitGone("Muted")
        }
    }
}
