/*
 * Tests group settings as Alice, the app, with Bob and Carol signed up on their own devices for
 * every test. A group comes from aliceGroup, where Alice creates it and is main admin, or from
 * bobGroup, where Bob is main admin and Alice a member or admin; the builder chosen sets the role
 * whose controls are under test. Each action is taken on the settings screen and then confirmed on
 * screen and from a peer's view through conversationSeenBy or that peer's own repository. The
 * rules tests check which controls each role is offered on each member row by reading the texts
 * laid out between member names.
 */
package uk.co.beltebex.cipher.ui.messaging

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.accountId
import uk.co.beltebex.cipher.testing.answerImagePicker
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.clickAfter
import uk.co.beltebex.cipher.testing.conversationSeenBy
import uk.co.beltebex.cipher.testing.openSettings
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.textAfter
import uk.co.beltebex.cipher.testing.textsBetween
import uk.co.beltebex.cipher.testing.topOf
import uk.co.beltebex.cipher.testing.isEnabled
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitGone
import uk.co.beltebex.cipher.testing.waitUntil

/** Group settings as Alice (the app) uses them, with Bob and Carol on their own devices. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationSettingsTest {
    /**
     * Field initialisers, so Bob and Carol are signed up before the app signs in as Alice, once
     * per test.
     */
    private val bob = PeerDevice().signUp("Bob")
    private val carol = PeerDevice().signUp("Carol")

    /** The app signs in as Alice, who creates the group "Hikers" with [members]. */
    private fun aliceGroup(vararg members: PeerDevice): String {
        signUp(app.sessionManager, name = "Alice")
        // As creator, Alice is the group's main admin.
        return runBlocking { appDeps.repository().createGroup("Hikers", members.map { it.accountId }).getOrThrow().id }
    }

    /** Bob creates "Hikers" with Alice (the app) and [others]; [aliceAdmin] makes her an admin. */
    private fun bobGroup(vararg others: PeerDevice, aliceAdmin: Boolean = false): String = runBlocking {
        signUp(app.sessionManager, name = "Alice")
        val alice = app.tokenStore.accountId!!
        val id = bob.repository.createGroup("Hikers", listOf(alice) + others.map { it.accountId }).getOrThrow().id
        // Only Bob, as main admin, grants this, and it happens before any screen is opened so the
        // settings load with Alice as admin.
        if (aliceAdmin) bob.repository.updateAdmins(id, grant = listOf(alice)).getOrThrow()
        id
    }

    private fun roleOf(peer: PeerDevice, id: String) =
        conversationSeenBy(peer, id).members.first { it.account_id == peer.accountId }.role

    @Test fun g1_settingsShowMembersRolesAndFriendBadges() {
        val id = aliceGroup(bob, carol)
        // Alice's request to Bob is sent before the screen opens so his row shows it as pending.
        runBlocking { appDeps.repository().sendFriendRequestTo(bob.accountId).getOrThrow() }
        openSettings(id)
        // The count includes Alice herself.
        waitFor("Members (3)")
        assertEquals("Main admin", textAfter("Alice"))
        assertEquals("Friend request sent", textAfter("Bob"))
        // Carol, with no request either way, gets the plain Add friend offer.
        assertEquals("Add friend", textAfter("Carol"))
    }

    @Test fun g2_addMembersByDiscoveryCode() {
        val id = aliceGroup(bob)
        val code = runBlocking { carol.api.me().account.discovery_code!! }
        openSettings(id)
        click("Add members")
        type("Discovery codes", code)
        click("Add")
        waitFor("Members (3)")
        assertTrue(shows("Carol"))
        // A member added by code joins with the plain member role.
        assertEquals("member", roleOf(carol, id))
    }

    @Test fun g3_removeMember() {
        val id = aliceGroup(bob, carol)
        openSettings(id)
        clickAfter("Bob", "Remove")
        waitFor("Members (2)")
        assertFalse(shows("Bob"))
        // Once removed, Bob can no longer fetch the group.
        assertTrue(runBlocking { bob.repository.conversation(id) }.isFailure)
    }

    @Test fun g4_stepDownAsAdmin() {
        val id = bobGroup(carol, aliceAdmin = true)
        openSettings(id)
        assertEquals("Admin", textAfter("Alice"))
        click("Step down as admin")
        // The admin-only Add members control going away shows the screen reloaded with Alice's new
        // role.
        waitGone("Add members")
        assertEquals("member", conversationSeenBy(null, id).members.first { it.account_id == app.tokenStore.accountId }.role)
    }

    @Test fun g5_grantAdmin() {
        val id = aliceGroup(bob)
        openSettings(id)
        clickAfter("Bob", "Make admin")
        waitUntil("Bob shown as admin") { textAfter("Bob") == "Admin" }
        assertEquals("admin", roleOf(bob, id))
    }

    @Test fun g6_transferOwnership() {
        val id = aliceGroup(bob)
        openSettings(id)
        clickAfter("Bob", "Make main admin")
        waitUntil("Bob shown as main admin") { textAfter("Bob") == "Main admin" }
        // Handing over main admin leaves Alice an admin, not a plain member.
        assertEquals("Admin", textAfter("Alice"))
        assertEquals(bob.accountId, conversationSeenBy(bob, id).owner_account_id)
    }

    @Test fun g7_setMemberNickname() {
        val id = aliceGroup(bob)
        openSettings(id)
        clickAfter("Bob", "Nickname")
        type("Nickname", "Trail boss")
        click("Save nickname")
        waitFor("Trail boss")
        assertEquals("Trail boss", conversationSeenBy(null, id).members.first { it.account_id == bob.accountId }.nickname)
    }

    @Test fun g8_silenceMemberForAPresetTime() {
        val id = aliceGroup(bob)
        openSettings(id)
        clickAfter("Bob", "Silence")
        click("8 hours")
        waitUntil("Bob shown as silenced") { textAfter("Bob") == "Silenced" }
        val until = Instant.parse(conversationSeenBy(bob, id).muted_until)
        // Eight hours is 480 minutes; toMinutes truncates, so 470 to 480 allows for the time since
        // the tap.
        assertTrue(Duration.between(Instant.now(), until).toMinutes() in 470L..480L)
        // A silenced member's send is refused.
        assertTrue(runBlocking { runCatching { bob.messaging.sendText(id, "hi") } }.isFailure)
    }

    @Test fun g9_addFriendAndAcceptFriendRequestFromMemberRows() {
        val id = aliceGroup(bob, carol)
        // Carol's request to Alice is already waiting, so Carol's row offers to accept it.
        runBlocking { carol.repository.sendFriendRequestTo(app.tokenStore.accountId!!).getOrThrow() }
        openSettings(id)
        clickAfter("Bob", "Add friend")
        waitUntil("request sent to Bob") { textAfter("Bob") == "Friend request sent" }
        clickAfter("Carol", "Accept friend request")
        waitUntil("Carol shown as friend") { textAfter("Carol") == "Friend" }
        // Bob's only incoming request is Alice's.
        assertEquals(listOf("Alice"), runBlocking { bob.api.incomingRequests() }.map { it.account.display_name })
    }

    @Test fun g9_aChangeWhoseReloadFailsLeavesStepDownFree() {
        val id = bobGroup(carol, aliceAdmin = true)
        openSettings(id)
        waitFor("Step down as admin")
        // Bob removes Alice while her settings are open: her friend request still goes, the reload can't.
        runBlocking { bob.repository.updateMembers(id, remove = listOf(app.tokenStore.accountId!!)).getOrThrow() }
        clickAfter("Carol", "Add friend")
        // The failed reload surfaces as an HTTP 403 message.
        waitFor("HTTP 403", substring = true)
        // The failure must not leave the step-down button disabled.
        assertTrue(isEnabled("Step down as admin"))
    }

    @Test fun g10_renameGroup() {
        val id = aliceGroup(bob)
        openSettings(id)
        click("Rename group")
        type("Group name", "Climbers")
        click("Save")
        waitFor("Climbers")
        assertEquals("Climbers", conversationSeenBy(bob, id).name)
    }

    @Test fun g11_setAndRemoveGroupPhoto() {
        val id = aliceGroup(bob)
        val activity = openSettings(id)
        click("Change group photo")
        answerImagePicker(activity)
        click("Use photo")
        waitFor("Remove group photo")
        // Bob's view shows the avatar, so the photo reached the server.
        assertTrue(conversationSeenBy(bob, id).has_avatar)
        click("Remove group photo")
        waitGone("Remove group photo")
        assertFalse(conversationSeenBy(bob, id).has_avatar)
    }

    @Test fun g12_setAndRemoveWallpaperWithPreview() {
        val id = aliceGroup(bob)
        val activity = openSettings(id)
        // Gap between the section title and its button before a wallpaper is set.
        val plain = topOf("Choose wallpaper") - topOf("Wallpaper")
        click("Choose wallpaper")
        answerImagePicker(activity)
        click("Use as wallpaper")
        waitFor("Remove wallpaper")
        // The preview (120 dp high) sits between the section title and its button.
        waitUntil("the wallpaper preview") { topOf("Choose wallpaper") - topOf("Wallpaper") > plain + 100 }
        assertTrue(runBlocking { appDeps.repository().wallpaperBytes(id).getOrThrow() } != null)
        click("Remove wallpaper")
        waitGone("Remove wallpaper")
        // After removal the repository reports no wallpaper bytes rather than failing.
        assertNull(runBlocking { appDeps.repository().wallpaperBytes(id).getOrThrow() })
    }

    @Test fun g13_disappearingMessageTimer() {
        val id = aliceGroup(bob)
        openSettings(id)
        click("1 day")
        waitFor("• 1 day")
        // One day is 86,400 seconds.
        assertEquals(86_400, conversationSeenBy(bob, id).disappearing_ttl)
    }

    @Test fun g14_pinPolicy() {
        val id = aliceGroup(bob)
        openSettings(id)
        click("Everyone")
        // The Everyone choice is stored as the members policy.
        waitUntil("pin policy saved") { conversationSeenBy(bob, id).pin_policy == "members" }
    }

    @Test fun g15_muteFromSettings() {
        val id = aliceGroup(bob)
        openSettings(id)
        clickAfter("Mute notifications")
        waitUntil("muted on the server") { conversationSeenBy(null, id).notify_muted }
    }

    @Test fun rules_aPlainMemberGetsNoAdminControls() {
        val id = bobGroup(carol)
        openSettings(id)
        // Bob's row offers only a friend request beside his role, and Alice's own row, between her
        // name and Carol's, shows nothing.
        assertEquals(listOf("Main admin", "Add friend"), textsBetween("Bob", "Alice"))
        assertEquals(emptyList<String>(), textsBetween("Alice", "Carol"))
        assertEquals(listOf("Add friend"), textsBetween("Carol", "Chat lock"))
        // Group-wide admin controls are hidden from a plain member, while wallpaper and leaving
        // stay.
        listOf("Rename group", "Change group photo", "Who can pin messages").forEach { assertFalse(it, shows(it)) }
        assertTrue(shows("Choose wallpaper") && shows("Leave the group"))
    }

    @Test fun rules_anAdminManagesMembersButNotTheMainAdmin() {
        val id = bobGroup(carol, aliceAdmin = true)
        openSettings(id)
        assertEquals(listOf("Main admin", "Add friend"), textsBetween("Bob", "Alice"))
        assertEquals(listOf("Admin", "Step down as admin"), textsBetween("Alice", "Carol"))
        // As admin Alice can manage Carol, but Bob's row as main admin still offers only a friend
        // request.
        assertEquals(listOf("Add friend", "Nickname", "Silence", "Remove", "Make admin"), textsBetween("Carol", "Add members"))
    }

    @Test fun rules_mainAdminRowOffersHandOverOnceAnotherAdminExists() {
        val id = aliceGroup(bob)
        openSettings(id)
        // With no other admin, Hand over is not offered on Alice's row.
        assertEquals(listOf("Main admin"), textsBetween("Alice", "Bob"))
        clickAfter("Bob", "Make admin")
        waitUntil("Bob shown as admin") { textAfter("Bob") == "Admin" }
        // Hand over appears on Alice's row once Bob is an admin.
        clickAfter("Alice", "Hand over")
        waitFor("You'll be leaving and handing the group to Bob. This cannot be undone.")
        click("Leave and hand over")
        waitFor("Conversations")
        assertEquals(bob.accountId, conversationSeenBy(bob, id).owner_account_id)
    }

    @Test fun g16_memberLeavesTheGroup() {
        val id = bobGroup(carol)
        openSettings(id)
        click("Leave the group")
        waitFor("Leave this group?")
        click("Leave")
        waitFor("Conversations")
        // Bob and Carol remain after Alice leaves.
        assertEquals(2, conversationSeenBy(bob, id).members.size)
    }

    @Test fun g16_mainAdminHandsOverToTheOtherAdmin() {
        val id = aliceGroup(bob, carol)
        runBlocking { appDeps.repository().updateAdmins(id, grant = listOf(carol.accountId)).getOrThrow() }
        openSettings(id)
        click("Leave the group")
        // Leaving as main admin names the other admin as the next owner before confirming.
        waitFor("Carol becomes the main admin.")
        click("Leave")
        click("Leave and hand over")
        waitFor("Conversations")
        val left = conversationSeenBy(bob, id)
        assertEquals(carol.accountId, left.owner_account_id)
        // Alice is gone from the member list, leaving Bob and Carol.
        assertEquals(setOf(bob.accountId, carol.accountId), left.members.map { it.account_id }.toSet())
    }

    @Test fun g16_mainAdminWithoutAnotherAdminEndsTheGroup() {
        val id = aliceGroup(bob)
        openSettings(id)
        click("Leave the group")
        waitFor("No other admin can take over, so leaving ends the group.")
        click("Leave")
        click("End the group")
        waitFor("Conversations")
        // With no admin to take over, leaving ends the group and Bob can no longer fetch it.
        assertTrue(runBlocking { bob.repository.conversation(id) }.isFailure)
    }

    @Test fun g17_clearHistoryForEveryone() {
        val id = aliceGroup(bob, carol)
        // Carol stays offline so she has synced nothing before the clear.
        carol.p2p.onBackground()
        runBlocking {
            bob.messaging.sendText(id, "meet at 8")
            // Syncing first makes Bob's text part of Alice's local history, so the clear has both
            // members' messages to remove.
            appDeps.messaging().sync(id)
            appDeps.messaging().sendText(id, "see you there")
        }
        openSettings(id)
        click("Clear for everyone")
        type("Type DELETE to confirm", "delete")
        // The confirmation is case-sensitive: lowercase leaves Clear disabled.
        assertFalse(isEnabled("Clear"))
        type("Type DELETE to confirm", "DELETE")
        click("Clear")
        waitUntil("local history cleared") { runBlocking { appDeps.messaging().observeMessages(id).first() }.isEmpty() }
        // A member who syncs later gets none of it, Bob's text included.
        assertTrue(runBlocking { carol.messaging.sync(id) }.isEmpty())
    }

    @Test fun g18_clearHistoryOnThisDeviceOnly() {
        val id = aliceGroup(bob, carol)
        carol.p2p.onBackground()
        runBlocking { bob.messaging.sendText(id, "meet at 8"); appDeps.messaging().sync(id) }
        openSettings(id)
        click("Clear on this device")
        waitUntil("local history cleared") { runBlocking { appDeps.messaging().observeMessages(id).first() }.isEmpty() }
        // Clearing on this device leaves the server copy, so Carol still gets Bob's text.
        assertEquals(listOf("meet at 8"), runBlocking { carol.messaging.sync(id) }.map { it.text })
    }

    @Test fun g19_searchThisGroupListsTheMessagesHoldingAWord() {
        val id = aliceGroup(bob)
        runBlocking {
            bob.messaging.sendText(id, "Meet at the Bridge")
            appDeps.messaging().sync(id)
            appDeps.messaging().sendText(id, "which bridge?")
            appDeps.messaging().sendText(id, "see you there")
        }
        openSettings(id)
        click("Search this whole group")
        // The chat's own screen has left before the search shows anything.
        waitGone("see you there")
        // Upper case still matches Bridge and bridge, so the search ignores case; see you there
        // lacks the word.
        type("Search messages", "BRIDGE")
        waitFor("Meet at the Bridge")
        assertTrue(shows("which bridge?") && !shows("see you there"))
        // Results are labelled with their sender, You for Alice's own.
        waitFor("Bob · ", substring = true)
        assertTrue(shows("You · ", substring = true))
        type("Search messages", "picnic")
        waitFor("No messages match")
        type("Search messages", "bridge")
        click("which bridge?")
        // Tapping a result leaves the search screen for the chat.
        waitGone("Search messages")
        waitFor("Chat settings")
    }
}
