package uk.co.beltebex.cipher.testing

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.getAllSemanticsNodes
import stubs.host.composeRoots
import stubs.host.labelsOf
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.messaging.DecryptedMessage

/** The signed-in app's account and [peer] become friends and the app starts their direct chat; returns its id. */
fun directChatWith(peer: PeerDevice): String {
    makeFriends(peer)
    return runBlocking { appDeps.repository().startDirectByAccountId(peer.tokens.accountId!!).getOrThrow().id }
}

/** Signs this device in to an existing account: another install of it. */
fun PeerDevice.signIn(email: String): PeerDevice {
    runBlocking { session.login(email, "correct horse battery").getOrThrow() }
    p2p.onForeground()
    return this
}

/** What [conversationId] holds on this device once it has synced at least [count] messages. */
fun PeerDevice.received(conversationId: String, count: Int = 1): List<DecryptedMessage> {
    var rows = emptyList<DecryptedMessage>()
    waitUntil("$count message(s) on the peer") {
        rows = runBlocking { messaging.sync(conversationId); messaging.observeMessages(conversationId).first() }
        rows.size >= count
    }
    return rows
}

/** A real PNG of [w]×[h] pixels. */
fun png(w: Int = 4, h: Int = 3): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

/** The view model of type [T] behind the screen shown in the activity's navigation. */
inline fun <reified T : ViewModel> ComponentActivity.screenViewModel(): T =
    navViewModels().filterIsInstance<T>().single()

fun ComponentActivity.navViewModels(): List<ViewModel> {
    fun ViewModelStore.models() = keys().mapNotNull { get(it) }
    val navStores = viewModelStore.models().flatMap { vm ->
        vm.javaClass.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }
            .flatMap { f -> f.isAccessible = true; (f.get(vm) as Map<*, *>).values.filterIsInstance<ViewModelStore>() }
    }
    return navStores.flatMap { it.models() }
}

/** The host answers the activity the app started for a result with [action]: [reply] makes the result. */
fun answerActivity(activity: Activity, action: String, ok: Boolean = true, reply: (Intent) -> Intent? = { null }) {
    val shadow = shadowOf(activity)
    var started: Intent? = null
    waitUntil("an activity for $action") {
        started = shadow.nextStartedActivityForResult?.intent?.takeIf { it.action == action }
        started != null
    }
    shadow.receiveResult(started, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, reply(started!!))
    idle()
}

/** A finger on the control labelled [label]: down, an optional slide by [dx], held [holdMs], then up. */
fun hold(label: String, dx: Float = 0f, holdMs: Long = 1_000) {
    waitFor(label)
    val (root, n) = composeRoots().flatMap { r -> r.semanticsOwner.getAllSemanticsNodes(false).map { r to it } }
        .last { label in labelsOf(it.second) }
    val c = n.boundsInRoot.center
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, x: Float) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, c.y, 0)
        root.view.dispatchTouchEvent(e)
        e.recycle()
        idle()
    }
    send(MotionEvent.ACTION_DOWN, c.x)
    val t0 = System.currentTimeMillis()
    waitUntil("holding '$label'") { System.currentTimeMillis() - t0 >= holdMs }
    if (dx != 0f) send(MotionEvent.ACTION_MOVE, c.x + dx)
    send(MotionEvent.ACTION_UP, c.x + dx)
}

/** The device's microphone: what it heard lands in the recorder's output file when it stops. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(HEARD)
    }

    companion object {
        val HEARD = ByteArray(4_096) { (it % 251).toByte() }
    }
}

/** Flips the switch in the row labelled [label]. */
fun toggleBeside(label: String) {
    waitFor(label)
    val switch = node(label)!!.parent!!.children.first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    switch.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/**
 * The device's media store and pickers (content://media): it serves the files the user has and
 * takes the gallery's inserts, keeping their columns.
 */
class HostMedia : ContentProvider() {
    val rows = mutableMapOf<Long, ContentValues>()
    private val dir by lazy { File(context!!.filesDir, "host-media").apply { mkdirs() } }

    fun fileOf(uri: Uri) = File(dir, uri.lastPathSegment!!)

    /** A file the user has (in the gallery or among documents), as a picker hands it out. */
    fun add(name: String, mime: String, bytes: ByteArray): Uri {
        val uri = insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        })
        fileOf(uri).writeBytes(bytes)
        return uri
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = rows[uri.lastPathSegment?.toLongOrNull()]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return Uri.withAppendedPath(uri, "$id")
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[uri.lastPathSegment!!.toLong()]!!.putAll(values)
        return 1
    }
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (rows.remove(uri.lastPathSegment!!.toLong()) != null) 1 else 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val row = rows.getValue(uri.lastPathSegment!!.toLong())
        val columns = projection ?: row.keySet().toTypedArray()
        return MatrixCursor(columns).apply { addRow(columns.map { if (it == MediaStore.MediaColumns.SIZE) fileOf(uri).length() else row.get(it) }) }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    companion object {
        fun install(): HostMedia = Robolectric.setupContentProvider(HostMedia::class.java, MediaStore.AUTHORITY)
    }
}
