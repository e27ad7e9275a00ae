package uk.co.beltebex.cipher.ui.messaging

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import uk.co.beltebex.cipher.messaging.DecryptedMessage
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.HostMedia
import uk.co.beltebex.cipher.testing.Microphone
import uk.co.beltebex.cipher.testing.answerActivity
import uk.co.beltebex.cipher.testing.longClick
import uk.co.beltebex.cipher.testing.press
import uk.co.beltebex.cipher.testing.toggleBeside
import uk.co.beltebex.cipher.testing.waitGone
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.openChat
import uk.co.beltebex.cipher.testing.node
import uk.co.beltebex.cipher.testing.png
import uk.co.beltebex.cipher.testing.received
import uk.co.beltebex.cipher.testing.screenViewModel
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

/** Chats between the app and Bob's device; d1 runs first (in later tests the host leaves the list's rows unloaded). */
@RunWith(AppTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ConversationScreenTest {
    private val bob = PeerDevice()
    private lateinit var chat: String

    private fun signedInWithBob() {
        signUp(app.sessionManager)
        bob.signUp("Bob")
        chat = directChatWith(bob)
    }

    @Test fun d1_openingAChatSyncsDecryptsAndShowsItsMessagesInOrder() {
        signedInWithBob()
        runBlocking {
            appDeps.repository().uploadWallpaper(chat, png(), "image/png").getOrThrow()
            listOf("one", "two", "three").forEach { bob.messaging.sendText(chat, it) }
        }
        val activity = launch().get()
        waitFor("3 unread")
        click("Bob")
        waitFor("three")
        val tops = listOf("one", "two", "three").map { node(it)!!.boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        assertTrue(node(":", substring = true) != null)
        waitUntil("the wallpaper") { activity.screenViewModel<ConversationDetailViewModel>().wallpaper.value != null }
        waitUntil("read on the server") { runBlocking { appDeps.api().bootstrap() }.conversations.single().unread == 0 }
        click("Back")
        waitFor("Bob")
        assertFalse(shows("3 unread"))
    }

    private fun bobSends(bytes: ByteArray, name: String, mime: String, kind: String, viewMs: Long? = null) = runBlocking {
        bob.messaging.sendAttachment(chat, bytes, name, name.substringAfterLast('.'), mime, kind, viewMs)
    }

    @Test fun d10_selectedPhotosAreSavedToTheGallery() {
        signedInWithBob()
        val photo = png(5, 5)
        bobSends(photo, "cat.png", "image/png", "image")
        val gallery = HostMedia.install()
        openChat(chat)
        longClick("cat.png")
        click("Save")
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Saved to gallery" }
        val (id, row) = gallery.rows.entries.single()
        assertEquals("Pictures/Cipher", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("cat.png" to 0, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(photo, gallery.fileOf(Uri.parse("content://media/x/$id")).readBytes())
    }
}
