package uk.co.beltebex.cipher

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil.ImageLoader
import coil.ImageLoaderFactory
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import uk.co.beltebex.cipher.auth.SessionManager
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.messaging.p2p.P2pManager
import uk.co.beltebex.cipher.notify.NotificationChannels
import uk.co.beltebex.cipher.update.UpdateWorker

/** Application entrypoint: sets up Coil (image loader), notification channels,
 * and registers the background update-check worker. */
@HiltAndroidApp
class CipherApplication : Hilt_CipherApplication(), ImageLoaderFactory {

    /**
     * Manages the peer-to-peer overlay. Driven from the process-level lifecycle
     * observer below rather than from any Activity/ViewModel.
     */
    @Inject lateinit var p2pManager: P2pManager

    /**
     * The shared `@Named("authed")` OkHttp client, handed to Coil so image
     * loads go through the same client as the rest of the app.
     */
    @Inject @Named("authed") lateinit var authedClient: OkHttpClient

    /**
     * Process-lifetime scope for app-wide background work that isn't tied to a
     * single screen. [SupervisorJob] so one failure doesn't cancel sibling work.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Inject lateinit var sessionManager: SessionManager

    @Inject lateinit var tokenStore: TokenStore

    override fun onCreate() {
        super.onCreate()
        // Channels are created before any work is scheduled that could post a notification.
        NotificationChannels.ensure(this)
        UpdateWorker.schedule(this)
        // Observe the whole process, not any single screen, so the P2P overlay
        // tracks foreground/background for as long as the app exists.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Runs when the app as a whole comes to the foreground. When signed out, it skips both
            // the overlay and key registration; a sign-in connects below and registers its keys.
            override fun onStart(owner: LifecycleOwner) {
                // Only while logged in.
                if (tokenStore.isLoggedIn()) {
                    p2pManager.onForeground()
                    // This runs on every foreground, so it goes to appScope on a background
                    // dispatcher instead of blocking the main-thread lifecycle callback.
                    appScope.launch { sessionManager.ensureDeviceKeysRegistered() }
                }
            }

            // Unconditional, so onBackground can run without a matching onForeground, for example
            // while signed out.
            override fun onStop(owner: LifecycleOwner) { p2pManager.onBackground() }
        })
        // A sign-in while in the foreground connects at once (SessionManager registers the keys);
        // a sign-out closes the old account's socket, so the next sign-in connects afresh.
        val process = ProcessLifecycleOwner.get()
        process.lifecycleScope.launch {
            sessionManager.loggedIn.drop(1).collect { loggedIn ->
                if (!loggedIn) p2pManager.onBackground()
                else if (process.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) p2pManager.onForeground()
            }
        }
    }

    /**
     * Hilt injects authedClient during super.onCreate(), so it is set before Coil first asks for a
     * loader.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(authedClient)
            .build()
}
