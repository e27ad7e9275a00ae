/*
 * Tests the in-app update flow through the test server's updates folder. publish writes an APK of
 * known bytes and a latest.json that describes version 60. Before each test, WorkManager is
 * replaced with its test version on a synchronous executor. networkForDownload waits for the app's
 * unique download work and marks its constraints met, so that the work runs. The tests cover four
 * paths: the background check and its notification, a check by hand from Settings through to the
 * installer intent, the banner on the conversation list, and the manager's version and digest
 * rules, reached through the Hilt entry point.
 */
package uk.co.beltebex.cipher.update

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import dagger.hilt.EntryPoints
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.clickTab
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.scrollTo
import uk.co.beltebex.cipher.testing.server.TestServer
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.startedActivity
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitGone
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
class UpdateTest {
    /**
     * The 200,000 bytes cycle through 0 to 250, so byte 251 is 0 again; a truncated or shifted
     * download does not compare equal to them.
     */
    private val apkBytes = ByteArray(200_000) { (it % 251).toByte() }

    /** Publishes version 60 on the stand-in server's update folder. */
    private fun publish() {
        // The APK is written before the metadata, so latest.json never points at a file that is
        // missing.
        File(TestServer.updatesDir, "cipher-60.apk").writeBytes(apkBytes)
        File(TestServer.updatesDir, "latest.json").writeText(
            """{"version_code":60,"version_name":"1.0.0","apk_url":"cipher-60.apk","notes":"Faster sync","min_supported_version_code":1}""",
        )
    }

    /** WorkManager as its test host runs it: workers run once their constraints are said met. */
    @Before fun testWorkManager() {
        // With a synchronous executor, work runs on the calling thread as soon as it is enqueued
        // and its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** The device goes online for the download the app queued. */
    private fun networkForDownload() {
        // A lambda, so each call queries the work list afresh.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateDownloadWorker.WORK_NAME).get() }
        waitUntil("the queued download") { work().isNotEmpty() }
        // single() requires exactly one job under the download work name.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work().single().id)
    }

    @After fun unpublish() {
        // Only latest.json is deleted; the APK file stays in the folder.
        File(TestServer.updatesDir, "latest.json").delete()
    }

    /**
     * The entry point reaches the app's update manager without injecting anything into the test.
     */
    private val updates get() = EntryPoints.get(app, UpdateWorker.UpdateWorkerEntryPoint::class.java)

    /**
     * The shadow lists every notification posted so far.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun u1_backgroundCheckPostsUpdateAvailableThatOpensSettings() {
        signUp(app.sessionManager)
        // The notification permission is granted, so the worker is able to post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        publish()
        // The worker is built and run directly, outside WorkManager, and must report success.
        val result = runBlocking { TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val posted = notifications().single { it.extras.getString("android.title") == "Update available" }
        // The notification is found by its title, and its content intent is relaunched to show
        // where a tap leads.
        launch(shadowOf(posted.contentIntent).savedIntent)
        waitFor("Profile")
        clickTab("Settings")
        scrollTo("Version 1.0.0 is available.")
    }

    @Test fun u2_u4_u5_checkByHandDownloadsVerifiesAndInstalls() {
        signUp(app.sessionManager)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // ACTION_OPEN_SETTINGS opens straight into Settings, where the profile tab shows first.
        launch(Intent(MainActivity.ACTION_OPEN_SETTINGS))
        waitFor("Profile")
        clickTab("Settings")
        scrollTo("Check for updates")
        // Publishing only after the screen is up means that the hand check, not one at start-up,
        // is what finds the version.
        publish()
        click("Check for updates")
        scrollTo("Download and install")
        click("Download and install")
        networkForDownload()
        // The worker downloads in the background, checks the digest, notifies, and the screen
        // hands the file to the package installer.
        waitUntil("the installer") { startedActivity { it.type != null }?.also { intent ->
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The intent must carry a content Uri from the app's updates authority with read
            // permission granted, and the stream must give back exactly the published bytes.
            assertEquals("uk.co.beltebex.cipher.updates", intent.data!!.authority)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertTrue(app.contentResolver.openInputStream(intent.data!!)!!.readBytes().contentEquals(apkBytes))
        } != null }
        // A second notification reports the finished download.
        assertTrue(notifications().any { it.extras.getString("android.title") == "Update downloaded" })
    }

    @Test fun u3_bannerDownloadsInstallsAndDismissesForThisVersion() {
        signUp(app.sessionManager)
        publish()
        launch()
        // Here the update is published before launch, so the banner appears at start.
        waitFor("Update available: 1.0.0")
        click("Download")
        networkForDownload()
        // The banner's Install sends the downloaded file to the package installer.
        click("Install")
        waitUntil("the installer") { startedActivity { it.type != null }?.type == "application/vnd.android.package-archive" }
        click("Dismiss")
        waitGone("Update available: 1.0.0")
        // After a relaunch the banner stays hidden for this version once it has been dismissed.
        launch()
        waitFor("Conversations")
        assertFalse(shows("Update available: 1.0.0"))
    }

    @Test fun updateRulesVersionAndDigest() = runBlocking {
        val manager = updates.updateManager()
        File(TestServer.updatesDir, "latest.json").writeText(
            """{"version_code":53,"version_name":"0.9.34","apk_url":"cipher-60.apk","min_supported_version_code":1}""",
        )
        // latest.json names version 53, and the check is expected to return null for it.
        File(TestServer.updatesDir, "cipher-60.apk").writeBytes(apkBytes)
        assertNull("the same version is no update", manager.check())
        publish()
        // After publish, the check reports version 60.
        val info = manager.check()!!
        assertEquals(60, info.versionCode)
        // Two copies of the info are tried, one with its digest replaced and one with no digest at
        // all.
        val refused = listOf(info.copy(sha256 = "0".repeat(64)), info.copy(sha256 = null)).map {
            runCatching { manager.download(it) }.exceptionOrNull()
        }
        // Both must fail with UpdateIntegrityException and leave no APK in the cache.
        assertTrue(refused.all { it is UpdateIntegrityException })
        assertFalse(File(app.cacheDir, "updates/cipher-60.apk").exists())
        // The unaltered info downloads, and the returned file matches the published bytes.
        assertTrue(manager.download(info).readBytes().contentEquals(apkBytes))
    }
}
