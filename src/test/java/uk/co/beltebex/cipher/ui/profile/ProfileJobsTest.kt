/*
 * Exercises the profile tab of Settings against the test server. Each test signs up and opens the
 * profile through openProfile, then works the screen by its labels. It then reads the account back
 * from the server with me(), so a change must have been saved and not only shown. Photo tests
 * answer the activity's picker through Robolectric's activity shadow. The QR test decodes the
 * drawn code from the screen. The class runs with Robolectric's native graphics, so drawn and
 * decoded images carry real pixels.
 */
package uk.co.beltebex.cipher.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import uk.co.beltebex.cipher.core.DiscoveryCode
import uk.co.beltebex.cipher.data.dto.AccountDto
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.download
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.node
import uk.co.beltebex.cipher.testing.pickedPhoto
import uk.co.beltebex.cipher.testing.readQr
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {

    /**
     * Fetches the account from the server on every call and throws if the request fails.
     */
    private fun me(): AccountDto = runBlocking { app.sessionManager.me().getOrThrow().account }

    /** From the conversation list, the gear; Settings opens on the profile tab. */
    private fun openProfile(): Activity {
        val activity = launch().get()
        click("Settings")
        // Waiting for this label confirms that Settings opened on the profile tab and not on
        // another one.
        waitFor("Your discovery code")
        return activity
    }

    @Test fun p1_profileShowsNameEmailVerifiedStateAndCode() {
        val email = signUp(app.sessionManager, name = "Alice")
        openProfile()
        waitFor("Email verified")
        assertTrue(shows("Alice"))
        assertTrue(shows(email))
        // The screen must show the code in the same grouped form that DiscoveryCode.formatGrouped
        // gives.
        assertTrue(shows(DiscoveryCode.formatGrouped(me().discovery_code!!)))
        assertTrue(shows("No profile photo"))
    }

    @Test fun p2_editedDisplayNameIsSaved() {
        signUp(app.sessionManager, name = "Alice")
        openProfile()
        waitFor("Alice")
        type("Display name", "Alice Smith")
        click("Save")
        waitUntil("the save confirmed") { ShadowToast.getTextOfLatestToast() == "Saved" }
        assertEquals("Alice Smith", me().display_name)
    }

    @Test fun p3_photoPickedAndCroppedBecomesTheProfilePhoto() {
        signUp(app.sessionManager)
        val activity = openProfile()
        click("Change photo")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The photo button must fire a GET_CONTENT request; the test answers it with RESULT_OK and
        // the picked image's Uri, as a system picker would.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pickedPhoto()))
        // This confirms the crop step; the upload happens only after it.
        click("Use photo")
        waitFor("Remove photo")
        assertTrue(shows("Profile photo"))
        val uploaded = download(me().avatar_url!!)
        val photo = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size)
        // The copy the server holds is decoded, and the cropped result must be 512 by 512 pixels.
        assertEquals(512 to 512, photo.width to photo.height)
    }

    @Test fun p4_removedPhotoIsGone() {
        signUp(app.sessionManager)
        // A 64-byte avatar is uploaded straight through the session, so the screen opens with a
        // photo to remove.
        runBlocking { app.sessionManager.uploadAvatar(ByteArray(64) { it.toByte() }, "image/jpeg").getOrThrow() }
        openProfile()
        click("Remove photo")
        waitFor("No profile photo")
        assertNull(me().avatar_url)
    }

    @Test fun p5_regeneratedCodeReplacesTheOldOne() {
        signUp(app.sessionManager)
        openProfile()
        val old = me().discovery_code!!
        waitFor(DiscoveryCode.formatGrouped(old))
        click("Regenerate code")
        // Regeneration is asynchronous, so the test waits for the old grouped code to leave the
        // screen before reading the new one.
        waitUntil("a new code") { !shows(DiscoveryCode.formatGrouped(old)) }
        val fresh = me().discovery_code!!
        assertNotEquals(old, fresh)
        assertTrue(shows(DiscoveryCode.formatGrouped(fresh)))
    }

    @Test fun p6_myCodeIsShownAsAQrAndShared() {
        signUp(app.sessionManager)
        val activity = openProfile()
        val link = "cipher://add?code=${me().discovery_code}"
        // readQr throws while the code is not yet drawn; runCatching turns that into null, so the
        // wait retries until the QR decodes to the add link with this account's code.
        waitUntil("the QR of my link") { runCatching { readQr(activity, node("Discovery code QR")!!) }.getOrNull() == link }
        click("Share")
        // A chooser wraps the actual send intent in EXTRA_INTENT; the deprecated typed getter is
        // used there and its warning suppressed.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Add me on Cipher: $link", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
