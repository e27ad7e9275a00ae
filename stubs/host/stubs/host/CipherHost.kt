// The host side of a run: what a phone would do to start the app. It starts the stand-in server
// (stubs/server), points the app at it, registers the key store stand-in, then starts the
// manifest's application and MainActivity under Robolectric with an optional intent, prints the
// texts on screen and saves a screenshot.
package stubs.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import stubs.keystore.StandInAndroidKeyStore
import stubs.server.StandInServer
import uk.co.beltebex.cipher.MainActivity

/**
 * `mvn -B test-compile exec:exec@start -Dstart.args="…"`; arguments: `--port N` (the server's,
 * default 8080), `--updates DIR`, `--seconds N` (how long to let the app run, default 5),
 * `--action A`, `--data URI`, `--extra KEY=VALUE` (repeatable).
 */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }
    fun opt(name: String) = opts.lastOrNull { it[0] == name }?.get(1)
    val server = StandInServer(updatesDir = opt("--updates")?.let(::File), port = opt("--port")?.toInt() ?: 8080).start()
    println("Stand-in server at ${server.baseUrl}")
    System.setProperty("cipher.server", server.baseUrl)
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("host.action", opt("--action").orEmpty())
    System.setProperty("host.data", opt("--data").orEmpty())
    System.setProperty("host.extras", opts.filter { it[0] == "--extra" }.joinToString("\n") { it[1] })
    System.setProperty("host.seconds", opt("--seconds") ?: "5")
    val result = JUnitCore.runClasses(HostRun::class.java)
    result.failures.forEach { println(it.trace) }
    server.close()
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Robolectric as a device starts an app: the key store stand-in is registered and the manifest's
 * content providers (App Startup's initializers among them) are created before Application.onCreate.
 * The tests run under it too.
 */
open class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StandInAndroidKeyStore.install()
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        // A new process: App Startup and WorkManager keep their instances in statics that would
        // otherwise outlive the previous test's app and skip this one's initializers.
        val loader = bootstrappedMethod.declaringClass.classLoader
        fun clear(className: String, vararg fields: String) = fields.forEach {
            loader.loadClass(className).getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        clear("androidx.startup.AppInitializer", "sInstance")
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance")
        super.beforeTest(sandbox, method, bootstrappedMethod)
        loader.loadClass("stubs.host.CipherHostKt").getMethod("newProcess").invoke(null)
    }
}

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("host.action")?.takeIf { it.isNotEmpty() }?.let { intent.action = it }
        System.getProperty("host.data")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        System.getProperty("host.extras")?.lines()?.filter { '=' in it }
            ?.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The app's network and database work runs on background threads; let it land.
        val until = System.currentTimeMillis() + 1000L * (System.getProperty("host.seconds")?.toLong() ?: 5)
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            layoutFrame()
            Thread.sleep(50)
        }
        println("Texts on screen:")
        screenTexts().forEach { println("  $it") }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}

/**
 * What the display's frames do for the app: every changed window is laid out and drawn. Robolectric's
 * windows never draw by themselves, and Compose lays out and settles a changed tree as it draws.
 */
fun layoutFrame() {
    val wm = WindowManagerGlobal.getInstance()
    wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.width > 0 && it.height > 0 && it.isDirty }.forEach { root ->
        val frame = frames.getOrPut(root.width to root.height) {
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        }
        root.draw(Canvas(frame))
    }
}

private val frames = HashMap<Pair<Int, Int>, Bitmap>()

/**
 * Compose's main-thread dispatcher lives once per JVM and remembers that it has a run queued;
 * Robolectric empties the main looper and the frame callbacks between tests, so a run left queued
 * when one test ends would never come, and no Compose work would run in the next. Queues its run
 * afresh.
 */
fun reviveComposeDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    val callback = field("dispatchCallback").get(main)
    synchronized(field("lock").get(main)) {
        field("scheduledTrampolineDispatch").setBoolean(main, true)
        field("scheduledFrameDispatch").setBoolean(main, true)
        (field("handler").get(main) as Handler).post(callback as Runnable)
        main.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }
}

/** What a new process has after Application.onCreate: Compose's dispatcher and the process's lifecycle fresh. */
fun newProcess() {
    reviveComposeDispatcher()
    processToBackground()
}

/**
 * The process's foreground state is a JVM-wide singleton that outlives each test's app; a test
 * begins, as on a phone, with the app in the background, so opening it is a foreground again.
 */
fun processToBackground() {
    val owner = ProcessLifecycleOwner.get()
    fun field(name: String) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
    field("startedCounter").setInt(owner, 0)
    field("resumedCounter").setInt(owner, 0)
    field("pauseSent").setBoolean(owner, true)
    field("stopSent").setBoolean(owner, true)
    (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
    // Vsync only as the clock moves, as on a phone; otherwise a menu's enter animation asks for
    // frame after frame at one instant and the looper never goes idle.
    ShadowChoreographer.setPaused(true)
}

/** The texts and labels of every Compose node in every window (activity, dialogs, sheets). */
fun screenTexts(): List<String> = composeRoots().flatMap { root ->
    root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap(::labelsOf)
}.distinct()

fun labelsOf(node: SemanticsNode): List<String> = buildList {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
    node.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
    node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { addAll(it) }
}.filter { it.isNotBlank() }

/** Compose roots under every window the app has open, topmost last. */
fun composeRoots(): List<ViewRootForTest> {
    val wm = WindowManagerGlobal.getInstance()
    val views = wm.viewRootNames.mapNotNull { wm.getRootView(it) }
    return views.flatMap { findComposeRoots(it) }
}

private fun findComposeRoots(view: View): List<ViewRootForTest> = when {
    view is ViewRootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { findComposeRoots(view.getChildAt(it)) }
    else -> emptyList()
}
