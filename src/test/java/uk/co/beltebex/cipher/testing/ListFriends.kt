package uk.co.beltebex.cipher.testing

import android.app.Activity
import android.content.Intent
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import dagger.hilt.android.EntryPointAccessors
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import uk.co.beltebex.cipher.car.CarEntryPoint
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate

/**
 * Frames for a test's screens. Compose's main dispatcher is one per JVM: when a test ends with its
 * dispatch message in the main looper, the looper's reset drops it and the dispatcher stays marked
 * as scheduled, so no later screen would recompose; running its callback once clears that. Vsync
 * comes only as the looper's clock moves, or a menu's enter animation spins at one instant.
 */
fun resumeComposeFrames() {
    ShadowChoreographer.setPaused(true)
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    val callback = main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main)
    (callback as Choreographer.FrameCallback).doFrame(System.nanoTime())
}

/** The app's own singletons (API, repository, messaging, locks), to set up what a test starts from. */
val appDeps: CarEntryPoint get() = EntryPointAccessors.fromApplication(app, CarEntryPoint::class.java)

/** The signed-in app account's discovery code, as the server hands it out. */
fun myCode(): String = runBlocking { appDeps.api().me().account.discovery_code!! }

val PeerDevice.code: String get() = runBlocking { api.me().account.discovery_code!! }

/** Makes the app's account and [peer] friends: the peer asks by code, the app asks back. */
fun befriend(peer: PeerDevice): PeerDevice = runBlocking {
    peer.api.sendFriendRequest(FriendRequestCreate(code = myCode()))
    appDeps.api().sendFriendRequest(FriendRequestCreate(account_id = peer.tokens.accountId))
    peer
}

/**
 * Answers the QR scanner the app started (journeyapps' CaptureActivity) as the camera app does:
 * RESULT_OK with [contents] in the extras ScanContract reads.
 */
fun returnScan(activity: Activity, contents: String) {
    val shadow = shadowOf(activity)
    val scan = generateSequence { shadow.nextStartedActivityForResult }
        .firstOrNull { it.intent.component?.className == CaptureActivity::class.java.name }
    assertNotNull("no scanner was started", scan)
    // The scanner must be an activity the app declares, or a phone can't start it.
    assertNotNull(app.packageManager.resolveActivity(scan!!.intent, 0))
    val result = Intent().putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE")
    shadow.receiveResult(scan.intent, Activity.RESULT_OK, result)
    idle()
}
