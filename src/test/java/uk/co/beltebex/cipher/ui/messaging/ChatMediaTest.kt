/*
 * Checks from Alice's side that the group's media screen opens each kind of attachment Bob sends:
 * an image in a viewer that can be closed, a text file handed to another app, and a voice note
 * played by a media player. Bob's device creates the group and sends all three attachments in one
 * call, and the app syncs before any screen opens, so the messages are already local when the
 * settings screen loads. The MediaPlayer shadow is configured before the voice note is tapped,
 * because the create listener only sees players made after it is registered.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uk.co.beltebex.cipher.messaging.AttachmentItem
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.accountId
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.startedActivity
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.openSettings
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMediaTest {
    @Test fun m1_chatMediaOpensImagesAndFilesAndPlaysVoiceNotes() {
        val bob = PeerDevice().signUp("Bob")
        signUp(app.sessionManager, name = "Alice")
        val id = runBlocking { bob.repository.createGroup("Hikers", listOf(app.tokenStore.accountId!!)).getOrThrow().id }
        // An 8×8 bitmap compressed to PNG at quality 100 gives real image bytes that the viewer
        // can decode.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        runBlocking {
            bob.messaging.sendAttachments(id, listOf(
                AttachmentItem(png, "summit.png", "png", "image/png", "image"),
                AttachmentItem("route".toByteArray(), "route.txt", "txt", "text/plain", "file"),
                AttachmentItem(ByteArray(64), "memo.m4a", "m4a", "audio/mp4", "voice"),
            ))
            // Syncing here pulls Bob's three messages into the app's local store before the UI is
            // opened.
            appDeps.messaging().sync(id)
        }
        var played: MediaPlayer? = null
        // Every player the app prepares reports a 1,000 ms duration and no preparation delay, so
        // playback can reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // Keeps the player the app creates so the final wait can read its shadow state.
        ShadowMediaPlayer.setCreateListener { player, _ -> played = player }

        openSettings(id)
        click("Media, files and voice notes")
        click("summit.png")
        waitFor("Close")
        click("Close")

        click("Files")
        click("route.txt")
        var started: Intent? = null
        // The wait's lambda must return a Boolean, so the found intent is stashed in started as a
        // side effect and unwrapped below.
        waitUntil("the file handed to a viewer") { startedActivity()?.also { started = it } != null }
        val view = started!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // The file goes out as a content URI whose last segment keeps the .txt extension, not as a
        // raw file path.
        assertEquals("content", view.data!!.scheme)
        assertTrue(view.data!!.lastPathSegment!!.endsWith(".txt"))

        click("Voice")
        click("memo.m4a")
        waitUntil("the voice note playing") { played?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }
    }
}
