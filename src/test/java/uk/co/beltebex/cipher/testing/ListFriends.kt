package uk.co.beltebex.cipher.testing

import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf

/** The signed-in app account's discovery code, as the server hands it out. */
fun myCode(): String = runBlocking { appDeps.api().me().account.discovery_code!! }

val PeerDevice.code: String get() = runBlocking { api.me().account.discovery_code!! }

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
