package uk.co.beltebex.cipher.testing

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import dagger.hilt.android.internal.modules.ApplicationContextModule
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import uk.co.beltebex.cipher.CipherApplication
import uk.co.beltebex.cipher.DaggerCipherApplication_HiltComponents_SingletonC
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.messaging.call.CallActionReceiver
import uk.co.beltebex.cipher.notify.MessageActionReceiver
import uk.co.beltebex.cipher.testing.server.TestServer

val server get() = TestServer.server

val app: CipherApplication get() = RuntimeEnvironment.getApplication() as CipherApplication

fun newEmail(): String = "u${UUID.randomUUID().toString().take(8)}@test.example"

/** Starts MainActivity as the launcher (or [intent]) does. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup()

/** Registers [email] on the server and signs this app in through its own SessionManager. */
fun signUp(session: uk.co.beltebex.cipher.auth.SessionManager, email: String = newEmail(), name: String = "Alice"): String =
    runBlocking {
        session.register(email, "correct horse battery", name).getOrThrow()
        session.verifyEmailCode(email, server.lastCode(email)!!).getOrThrow()
        email
    }

/** Files, prefs and database of a second install on the same phone, apart from the app's own. */
class DeviceContext(base: Context, private val device: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("${device}_$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("${device}_$name")
    override fun getCacheDir(): File = File(super.getCacheDir(), device).apply { mkdirs() }
    override fun getFilesDir(): File = File(super.getFilesDir(), device).apply { mkdirs() }
}

/**
 * Another account's device: the app's own classes, built by its own Hilt component over a
 * separate [DeviceContext], talking to the same stand-in server.
 */
class PeerDevice(device: String = "peer${UUID.randomUUID().toString().take(4)}") {
    val context = DeviceContext(RuntimeEnvironment.getApplication(), device)
    val component = DaggerCipherApplication_HiltComponents_SingletonC.builder()
        .applicationContextModule(ApplicationContextModule(context)).build()
    /** Holds the injected singletons the application gets (session, P2P, tokens). */
    val root = CipherApplication().also { component.injectCipherApplication(it) }
    val session get() = root.sessionManager
    val p2p get() = root.p2pManager
    val tokens get() = root.tokenStore
    val messaging get() = component.messaging()
    val repository get() = component.repository()
    val api get() = component.api()
    val calls get() = CallActionReceiver().also { component.injectCallActionReceiver(it) }.callManager
    val sync get() = MessageActionReceiver().also { component.injectMessageActionReceiver(it) }.syncManager

    /**
     * Signs up and in; the WebSocket connects as when the app comes to the foreground. Without
     * [online], the device leaves its copies on the server until it is asked to sync.
     */
    fun signUp(name: String = "Bob", email: String = newEmail(), online: Boolean = true): PeerDevice {
        signUp(session, email, name)
        if (online) p2p.onForeground()
        return this
    }
}
