/*
 * Hosts the app's Compose UI and connects Android lifecycle and intents to the session, lock, call
 * and messaging services. onCreate reads the login state and launch-intent values once. For a
 * send-message intent it may send a message with no UI. It then composes CipherApp with those
 * values plus lock and theme state flows. Call intents are handled both at creation and in
 * onNewIntent. A collector on the call state switches showing over the lock screen, and
 * onStart/onStop report foreground and background to the lock manager.
 */
package uk.co.beltebex.cipher

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.SessionManager
import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.messaging.call.CallManager
import uk.co.beltebex.cipher.notify.MessageSyncManager
import uk.co.beltebex.cipher.security.LockManager
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockStore
import uk.co.beltebex.cipher.security.WipeController
import uk.co.beltebex.cipher.settings.SettingsStore
import uk.co.beltebex.cipher.ui.theme.CipherTheme

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /** A call id to open on the in-call screen (set when answering a ring). */
    var answerCallId by mutableStateOf<String?>(null)
        /**
         * The setter is private, so only handleCallIntent changes this value. Because it is
         * Compose state read inside setContent, an answer intent arriving through onNewIntent
         * recomposes CipherApp with the new id.
         */
        private set

    /**
     * Hilt fills these fields during super.onCreate, so none of them may be read before that call.
     */
    @Inject lateinit var callManager: CallManager
    @Inject lateinit var cipherRepository: CipherRepository
    @Inject lateinit var sessionManager: SessionManager
    @Inject lateinit var messagingManager: MessagingManager
    @Inject lateinit var messageSyncManager: MessageSyncManager
    @Inject lateinit var lockManager: LockManager
    @Inject lateinit var lockStore: LockStore
    @Inject lateinit var wipeController: WipeController
    @Inject lateinit var settingsStore: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen while a call is active.
        lifecycleScope.launch {
            // Any non-null call state turns on show-when-locked and turn-screen-on, and null turns
            // them off. The collector lives until the activity is destroyed.
            callManager.state.collect { showOverKeyguard(it != null) }
        }
        // This runs before setContent, so an answer intent at cold start already has answerCallId
        // set for the first composition.
        handleCallIntent(intent)
        // Logged-in state is read once at start.
        val startLoggedIn = sessionManager.loggedIn.value
        val pendingVerifyEmail = sessionManager.pendingVerifyEmail

        // Launch intents, captured once at start.
        val openSettingsOnStart = intent?.action == ACTION_OPEN_SETTINGS
        val openFriendsOnStart = intent?.action == ACTION_OPEN_FRIENDS
        val openConversationId = if (intent?.action == ACTION_OPEN_CONVERSATION)
            intent?.getStringExtra(EXTRA_CONVERSATION_ID) else null
        val deepLinkCodeOnStart = if (intent?.action == Intent.ACTION_VIEW) {
            val data = intent?.data
            if (data?.scheme == "cipher" && data.host == "add") data.getQueryParameter("code") else null
        } else null

        // Intent-send: find the friend by display name and send without
        // opening any UI, best-effort; skipped while the app is locked, and
        // not sent again when recreated (rotation) or reopened from Recents.
        if (intent?.action == ACTION_SEND_MESSAGE && savedInstanceState == null &&
            (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
        ) {
            // The app counts as locked only when a lock method is set and the lock manager has not
            // marked it unlocked. With LockMethod.NONE it is never locked.
            val locked = lockStore.lockMethod.value != LockMethod.NONE &&
                !lockManager.appUnlocked.value
            // Values are trimmed before the emptiness check, so whitespace-only extras are
            // rejected.
            val name = intent.getStringExtra(EXTRA_RECIPIENT)?.trim()
            val text = intent.getStringExtra(EXTRA_TEXT)?.trim()
            if (!locked && !name.isNullOrEmpty() && !text.isNullOrEmpty()) {
                lifecycleScope.launch {
                    // A failed friends() call or no matching name ends the send silently. If
                    // several friends share a display name, the first case-insensitive match is
                    // used.
                    val friend = cipherRepository.friends().getOrNull()
                        ?.firstOrNull { it.display_name?.equals(name, ignoreCase = true) == true }
                        ?: return@launch
                    val conv = cipherRepository.startDirectByAccountId(friend.account_id)
                        .getOrNull() ?: return@launch
                    // A send failure is swallowed and nothing is shown to the user. The coroutine
                    // is tied to lifecycleScope, so it is cancelled if the activity is destroyed
                    // first.
                    runCatching { messagingManager.sendText(conv.id, text) }
                }
            }
        }

        setContent {
            // These flows are collected only while the activity is at least STARTED, and each
            // change recomposes the tree below.
            val themeMode by settingsStore.themeMode.collectAsStateWithLifecycle()
            val lockMethod by lockStore.lockMethod.collectAsStateWithLifecycle()
            val appUnlocked by lockManager.appUnlocked.collectAsStateWithLifecycle()
            val biometricEnabled by lockStore.biometricEnabled.collectAsStateWithLifecycle()
            CipherTheme(themeMode) {
                // Request notification, microphone and camera permissions on start.
                val launcher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestMultiplePermissions(),
                ) { }
                // The Unit key runs this once per composition. Recreating the activity, for
                // example on rotation, requests the permissions again, and the result callback
                // above ignores the outcome.
                LaunchedEffect(Unit) {
                    val perms = buildList {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is
                        // left out on older devices.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        add(Manifest.permission.RECORD_AUDIO)
                        add(Manifest.permission.CAMERA)
                    }
                    launcher.launch(perms.toTypedArray())
                }

                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    CipherApp(
                        activity = this@MainActivity,
                        startLoggedIn = startLoggedIn,
                        pendingVerifyEmail = pendingVerifyEmail,
                        openSettingsOnStart = openSettingsOnStart,
                        openFriendsOnStart = openFriendsOnStart,
                        answerCallId = answerCallId,
                        openConversationId = openConversationId,
                        deepLinkCodeOnStart = deepLinkCodeOnStart,
                        lockMethod = lockMethod,
                        appUnlocked = appUnlocked,
                        biometricEnabled = biometricEnabled,
                    )
                }
            }
        }
    }

    /**
     * Only call actions are acted on here. Open-screen, deep-link and send actions are read only
     * in onCreate, so they have no effect on an already-running instance. setIntent keeps
     * getIntent current.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleCallIntent(intent)
    }

    private fun handleCallIntent(intent: Intent?) {
        when (intent?.action) {
            // The call id is read from the current state before acceptIncoming. If there is no
            // call state, answerCallId becomes null.
            ACTION_ANSWER_CALL -> {
                dismissKeyguard()
                answerCallId = callManager.state.value?.callId
                callManager.acceptIncoming()
            }
            // Showing over the lock screen follows the call state.
            ACTION_INCOMING_CALL -> {}
        }
    }

    /** Let the in-call UI appear over the lock screen & turn the display on. */
    private fun showOverKeyguard(enabled: Boolean) {
        // From API 27 the activity methods are used. Older versions set or clear the equivalent
        // deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(enabled)
            setTurnScreenOn(enabled)
        } else if (enabled) {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    private fun dismissKeyguard() {
        // Any failure is ignored, and the null callback means the dismiss result is not observed.
        runCatching {
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        }
    }

    override fun onStart() {
        super.onStart()
        // The current auto-lock delay is read at each foregrounding, so a changed setting applies
        // from the next start.
        lockManager.onForegrounded(lockStore.autoLockDelay.value.millis)
    }

    override fun onStop() {
        super.onStop()
        // A configuration change such as rotation stops the activity without counting as
        // backgrounding, so it does not trigger the lock.
        if (!isChangingConfigurations) lockManager.onBackgrounded()
    }

    /**
     * The actions and extra keys that the intent handling above compares against.
     */
    companion object {
        /** Intent action for a no-UI send. */
        const val ACTION_SEND_MESSAGE = "uk.co.beltebex.cipher.ACTION_SEND_MESSAGE"
        /**
         * EXTRA_RECIPIENT and EXTRA_TEXT are read only for ACTION_SEND_MESSAGE, and both must be
         * non-empty after trimming.
         */
        const val EXTRA_RECIPIENT = "recipient"
        const val EXTRA_TEXT = "text"

        /** Start-up actions that open a given screen. */
        const val ACTION_OPEN_CONVERSATION = "uk.co.beltebex.cipher.OPEN_CONVERSATION"
        /**
         * This extra is read only when the action is ACTION_OPEN_CONVERSATION. Otherwise
         * openConversationId is null.
         */
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val ACTION_OPEN_FRIENDS = "uk.co.beltebex.cipher.OPEN_FRIENDS"
        const val ACTION_OPEN_SETTINGS = "uk.co.beltebex.cipher.OPEN_SETTINGS"

        /** Answers the ringing call and opens the in-call screen. */
        const val ACTION_ANSWER_CALL = "uk.co.beltebex.cipher.ANSWER_CALL"
        /** A call is ringing. */
        const val ACTION_INCOMING_CALL = "uk.co.beltebex.cipher.INCOMING_CALL"
    }
}
