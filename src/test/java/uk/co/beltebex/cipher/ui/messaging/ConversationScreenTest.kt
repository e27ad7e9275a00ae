/*
 * Exercises a one-to-one chat between the app and Bob's device end to end: text both ways, each
 * way of attaching media, voice notes, opening received attachments, view-once photos, deleting
 * for everyone and saving to the gallery. Each test first calls signedInWithBob, which signs both
 * sides up and records the chat id. The host's picker, camera and document activities are answered
 * by the test with the result they would return. What the app sends is checked on Bob's device, by
 * reading his received messages and his decrypted copy of each file, so bytes are compared across
 * both ends.
 */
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
import org.junit.Assert.assertTrue
import org.junit.Test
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
import uk.co.beltebex.cipher.testing.hold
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

/** Chats between the app and Bob's device. */
@RunWith(AppTestRunner::class)
class ConversationScreenTest {
    /**
     * JUnit makes a fresh instance per test, so each test gets its own Bob, signed up only inside
     * signedInWithBob.
     */
    private val bob = PeerDevice()
    /**
     * Set by signedInWithBob; reading it before that throws.
     */
    private lateinit var chat: String

    private fun signedInWithBob() {
        signUp(app.sessionManager)
        bob.signUp("Bob")
        chat = directChatWith(bob)
    }

    @Test fun d1_openingAChatSyncsDecryptsAndShowsItsMessagesInOrder() {
        signedInWithBob()
        runBlocking {
            // The wallpaper and the three texts are in place before launch, so the list shows 3
            // unread and the chat has history to sync when opened.
            appDeps.repository().uploadWallpaper(chat, png(), "image/png").getOrThrow()
            listOf("one", "two", "three").forEach { bob.messaging.sendText(chat, it) }
        }
        val activity = launch().get()
        waitFor("3 unread")
        click("Bob")
        waitFor("three")
        val tops = listOf("one", "two", "three").map { node(it)!!.boundsInRoot.top }
        // Top edges already in ascending order mean the messages are laid out top to bottom in the
        // order sent.
        assertEquals(tops.sorted(), tops)
        assertTrue(node(":", substring = true) != null)
        waitUntil("the wallpaper") { activity.screenViewModel<ConversationDetailViewModel>().wallpaper.value != null }
        // Opening the chat must clear its unread count on the server, not only on screen.
        waitUntil("read on the server") { runBlocking { appDeps.api().bootstrap() }.conversations.single().unread == 0 }
        click("Back")
        waitFor("Bob")
        // Back on the list, the unread mark is gone.
        waitGone("3 unread")
    }

    @Test fun d2_sentTextReachesThePeerWhoseAnswerShows() {
        signedInWithBob()
        openChat(chat)
        type("Message", "hello Bob")
        click("Send")
        val got = bob.received(chat).single()
        assertEquals("hello Bob", got.text)
        // mine is false on Bob's side because the app wrote the message.
        assertFalse(got.mine)
        runBlocking { bob.messaging.sendText(chat, "hi Alice") }
        waitFor("hi Alice")
        waitFor("hello Bob")
    }

    private fun bobSends(bytes: ByteArray, name: String, mime: String, kind: String, viewMs: Long? = null) = runBlocking {
        // The extension is the text after the last dot, so cat.png sends png; a name without a dot
        // would send the whole name.
        bob.messaging.sendAttachment(chat, bytes, name, name.substringAfterLast('.'), mime, kind, viewMs)
    }

    /** Bob's copy of [message]'s attachment, downloaded and decrypted on his device. */
    private fun bobsFile(message: DecryptedMessage) = File(runBlocking { bob.messaging.ensureLocalFile(message.messageId) }!!).readBytes()

    @Test fun d3_galleryPhotosAndVideosGoOutAndPhotosCanBeViewOnce() {
        signedInWithBob()
        val media = HostMedia.install()
        val photo = png(4, 3)
        val video = ByteArray(3_000) { it.toByte() }
        val picked = listOf(media.add("beach.png", "image/png", photo), media.add("waves.mp4", "video/mp4", video))
        val activity = openChat(chat).get()
        click("Attach")
        click("Photo or video")
        answerActivity(activity, MediaStore.ACTION_PICK_IMAGES) {
            // A ClipData holding both URIs is how a multi-select picker returns its items.
            Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        }
        waitFor("2 item(s) selected")
        click("Send")
        val (image, clip) = bob.received(chat, 2)
        assertEquals("image" to "beach.png", image.kind to image.fileName)
        assertEquals("video" to "waves.mp4", clip.kind to clip.fileName)
        assertArrayEquals(photo, bobsFile(image))
        assertArrayEquals(video, bobsFile(clip))

        click("Attach")
        click("Photo or video")
        // A single pick comes back as the intent's data rather than as clip data.
        answerActivity(activity, MediaStore.ACTION_PICK_IMAGES) { Intent().setData(picked[0]) }
        toggleBeside("View once (photos)")
        click("5 s")
        click("Send")
        val once = bob.received(chat, 3).last()
        // The 5 s choice arrives as a 5,000 ms view duration.
        assertEquals(true to 5_000L, once.viewOnce to once.viewDurationMs)
        // Opening the view-once message on Bob's side yields the original photo bytes.
        assertArrayEquals(photo, File(runBlocking { bob.messaging.openViewOnce(once.messageId) }!!).readBytes())
    }

    @Test fun d4_aPhotoAndAVideoFromTheCameraAppAreSent() {
        signedInWithBob()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photo = png(6, 4)
        val video = ByteArray(5_000) { (it / 7).toByte() }
        val activity = openChat(chat).get()
        listOf(
            Triple("Take photo", MediaStore.ACTION_IMAGE_CAPTURE, photo),
            Triple("Record video", MediaStore.ACTION_VIDEO_CAPTURE, video),
        ).forEachIndexed { i, (item, action, bytes) ->
            click("Attach")
            click(item)
            // The camera app writes into the file the app hands it through its FileProvider.
            answerActivity(activity, action) { request ->
                val out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                app.contentResolver.openOutputStream(out)!!.use { it.write(bytes) }
                // No result intent: the captured media is already in the output file.
                null
            }
            click("Send")
            // Waiting for Bob's message number i+1 before the next round keeps the photo and video
            // in a known order.
            bob.received(chat, i + 1)
        }
        val (image, clip) = bob.received(chat, 2)
        assertEquals("image" to "video", image.kind to clip.kind)
        assertArrayEquals(photo, bobsFile(image))
        assertArrayEquals(video, bobsFile(clip))
    }

    @Test fun d5_aDocumentFromThePickerIsSent() {
        signedInWithBob()
        val report = "quarterly figures".toByteArray()
        val doc = HostMedia.install().add("report.pdf", "application/pdf", report)
        val activity = openChat(chat).get()
        click("Attach")
        click("File")
        answerActivity(activity, Intent.ACTION_OPEN_DOCUMENT) { Intent().setData(doc) }
        waitFor("report.pdf")
        val got = bob.received(chat).single()
        // A file message carries its file name as its text.
        assertEquals(listOf("file", "report.pdf", "application/pdf"), listOf(got.kind, got.text, got.mime))
        assertArrayEquals(report, bobsFile(got))
    }

    @Config(shadows = [Microphone::class])
    @Test fun d6_holdingTheMicSendsAVoiceNoteAndSlidingAwayCancelsIt() {
        signedInWithBob()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat(chat)
        // Sliding 300 px left while holding cancels the recording, so only the second hold may
        // send anything.
        hold("Hold to record", dx = -300f)
        hold("Hold to record")
        waitFor("Play voice note")
        // single() proves the cancelled hold sent nothing.
        val got = bob.received(chat).single()
        assertEquals("voice" to "audio/mp4", got.kind to got.mime)
        assertArrayEquals(Microphone.HEARD, bobsFile(got))
    }

    @Test fun d7_receivedAttachmentsOpenInTheViewerAnOutsideAppOrThePlayer() {
        signedInWithBob()
        val photo = png(8, 6)
        val notes = "shopping list".toByteArray()
        bobSends(photo, "cat.png", "image/png", "image")
        bobSends(notes, "notes.txt", "text/plain", "file")
        bobSends(ByteArray(900) { 1 }, "clip.mp4", "video/mp4", "video")
        bobSends(ByteArray(700) { 2 }, "note.m4a", "audio/mp4", "voice")
        // Players report a 3,000 ms duration so the voice note can start and show its pause
        // control.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val activity = openChat(chat).get()
        click("cat.png")
        waitFor("Close")
        val shown = runBlocking { appDeps.messaging().observeMessages(chat).first() }.first { it.fileName == "cat.png" }
        // The viewer reads a decrypted local copy whose bytes match what Bob sent.
        assertArrayEquals(photo, File(shown.localPath!!).readBytes())
        click("Close")
        for ((name, mime) in listOf("notes.txt" to "text/plain", "clip.mp4" to "video/mp4")) {
            click(name)
            var view: Intent? = null
            // A permission request may be started first and is skipped so the view intent itself
            // is checked; nextStartedActivity consumes each intent it returns.
            waitUntil("$name handed on") { view = shadowOf(activity).nextStartedActivity?.takeIf { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }; view != null }
            assertEquals(Intent.ACTION_VIEW to mime, view!!.action to view!!.type)
            assertEquals("uk.co.beltebex.cipher.fileprovider", view!!.data!!.authority)
            // The outside app can read the URI only through this grant flag.
            assertTrue(view!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            if (name == "notes.txt") assertArrayEquals(notes, app.contentResolver.openInputStream(view!!.data!!)!!.readBytes())
        }
        click("Play voice note")
        waitFor("Pause voice note")
    }

    @Test fun d8_aViewOncePhotoOpensOnceForItsTimeThenIsConsumed() {
        signedInWithBob()
        bobSends(png(), "secret.png", "image/png", "image", viewMs = 5_000)
        openChat(chat)
        click("View-once photo · tap to open")
        waitFor("5 s")
        assertTrue(shows("View-once photo"))
        // The photo stays up for its 5 s and is then marked opened; the 30 s timeout leaves room
        // beyond that.
        waitFor("View-once photo · opened", timeoutMs = 30_000)
        assertFalse(shows("5 s"))
        // Once consumed, no copy is left in the viewonce cache folder, which must still exist for
        // listFiles to return non-null.
        assertEquals(0, File(app.cacheDir, "viewonce").listFiles()!!.size)
    }

    @Test fun d9_selectedMessagesAreDeletedForEveryone() {
        signedInWithBob()
        bob.p2p.onBackground() // Bob's phone is offline until he looks.
        runBlocking { listOf("keep", "oops").forEach { appDeps.messaging().sendText(chat, it) } }
        openChat(chat)
        longClick("oops")
        // A long press starts selection with the pressed message selected.
        waitFor("1 selected")
        click("Delete")
        waitFor("Delete for everyone?")
        click("Delete")
        waitGone("oops")
        assertTrue(shows("keep"))
        // Bob, offline during the delete, later receives only the message that was kept.
        assertEquals(listOf("keep"), bob.received(chat).map { it.text })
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
        // The photo lands under Pictures/Cipher in the gallery.
        assertEquals("Pictures/Cipher", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // IS_PENDING back at 0 means the gallery entry was finished after writing.
        assertEquals("cat.png" to 0, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(photo, gallery.fileOf(Uri.parse("content://media/x/$id")).readBytes())
    }
}
