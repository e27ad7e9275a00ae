package uk.co.beltebex.cipher.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.room.Room
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import kotlinx.coroutines.runBlocking
import stubs.host.composeRoots
import stubs.host.labelsOf
import stubs.server.totp
import uk.co.beltebex.cipher.data.local.CipherDatabase
import uk.co.beltebex.cipher.data.local.MessageDao

/** A verified account made over the stand-in's HTTP API, apart from the app under test. */
class TestAccount(val email: String, val password: String, val secret: String?, val backupCodes: List<String>)

private val http = OkHttpClient()
private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(
    Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
)

/** POSTs [body] to the stand-in's API path, as a client other than the app would. */
fun post(path: String, body: Map<String, Any?>, bearer: String? = null): Map<String, Any?> {
    val request = Request.Builder().url("${server.baseUrl}/api/v1/$path")
        .post(json.toJson(body).toRequestBody("application/json".toMediaType()))
    bearer?.let { request.header("Authorization", "Bearer $it") }
    http.newCall(request.build()).execute().use { r ->
        check(r.isSuccessful) { "$path: HTTP ${r.code}" }
        return r.body!!.string().takeIf { it.isNotBlank() }?.let { json.fromJson(it) }.orEmpty()
    }
}

/** Registers and verifies a fresh account, with 2FA turned on when [twoFactor]. */
fun registeredAccount(twoFactor: Boolean = false, name: String = "Carol"): TestAccount {
    val email = newEmail()
    val password = "correct horse battery"
    post("auth/register", mapOf("email" to email, "password" to password, "display_name" to name))
    @Suppress("UNCHECKED_CAST")
    val session = post("auth/email/verify-code", mapOf("email" to email, "code" to server.lastCode(email)))["session"] as Map<String, Any?>
    if (!twoFactor) return TestAccount(email, password, null, emptyList())
    val access = session["access_token"] as String
    val secret = post("auth/2fa/setup", emptyMap(), access)["secret"] as String
    @Suppress("UNCHECKED_CAST")
    val codes = post("auth/2fa/enable", mapOf("code" to totp(secret)), access)["backup_codes"] as List<String>
    return TestAccount(email, password, secret, codes)
}

/** Runs [block] on the app's message database file through a handle of its own. */
fun <T> localMessages(block: suspend (MessageDao) -> T): T {
    val db = Room.databaseBuilder(app, CipherDatabase::class.java, "cipher.db").build()
    return try { runBlocking { block(db.messageDao()) } } finally { db.close() }
}

/** A photo as the system picker hands one back: a content URI to an image file. */
fun pickedPhoto(width: Int = 800, height: Int = 600): Uri {
    val file = File(app.cacheDir, "uploads/picked.png").apply { parentFile!!.mkdirs() }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 60, 40)) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return FileProvider.getUriForFile(app, "uk.co.beltebex.cipher.fileprovider", file)
}

/** The text of the QR code drawn where [node] is on [activity]'s screen. */
fun readQr(activity: Activity, node: SemanticsNode): String {
    val root = activity.window.decorView
    val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(screen))
    val r = node.boundsInWindow
    val qr = Bitmap.createBitmap(screen, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
    val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
    val source = RGBLuminanceSource(qr.width, qr.height, pixels)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}

/** GETs an absolute URL the server handed out, e.g. an avatar. */
fun download(url: String): ByteArray =
    http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

/** Clicks the tab labelled [text]; a screen's title may read the same. */
fun clickTab(text: String) {
    waitFor(text)
    val tab = composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        .first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && text in labelsOf(it) }
    tab.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
