package uk.co.beltebex.cipher.auth

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.dto.AccountDto
import uk.co.beltebex.cipher.data.dto.EmailResendRequest
import uk.co.beltebex.cipher.data.dto.FcmTokenRequest
import uk.co.beltebex.cipher.data.dto.Login2faRequest
import uk.co.beltebex.cipher.data.dto.LoginRequest
import uk.co.beltebex.cipher.data.dto.LogoutRequest
import uk.co.beltebex.cipher.data.dto.MeResponse
import uk.co.beltebex.cipher.data.dto.PrekeyRefill
import uk.co.beltebex.cipher.data.dto.ProfileUpdateRequest
import uk.co.beltebex.cipher.data.dto.RegisterRequest
import uk.co.beltebex.cipher.data.dto.TokenResponse
import uk.co.beltebex.cipher.data.dto.TwoFACodeRequest
import uk.co.beltebex.cipher.data.dto.TwoFAEnableResponse
import uk.co.beltebex.cipher.data.dto.TwoFASetupResponse
import uk.co.beltebex.cipher.data.dto.VerifyEmailCodeRequest
import uk.co.beltebex.cipher.data.local.MessageDao
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager

@Singleton
class SessionManager @Inject constructor(
    private val api: CipherApi,
    private val tokenStore: TokenStore,
    private val protocolManager: CipherProtocolManager,
    private val messageDao: MessageDao,
    private val sessionEvents: SessionEvents,
) {
    /**
     * Seeded from stored tokens, so a saved session starts logged in.
     */
    private val _loggedIn = MutableStateFlow(tokenStore.isLoggedIn())
    val loggedIn: StateFlow<Boolean> = _loggedIn
    /**
     * SupervisorJob keeps one failed child from cancelling the sign-out collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        scope.launch {
            // Collects for the whole lifetime of this singleton.
            sessionEvents.signedOut.collect { onRemoteSignOut() }
        }
    }

    val pendingVerifyEmail: String?
        get() = tokenStore.pendingVerifyEmail

    fun clearPendingVerification() {
        tokenStore.pendingVerifyEmail = null
    }

    suspend fun register(email: String, password: String, displayName: String): Result<Unit> = runCatching {
        api.register(RegisterRequest(email, password, displayName, "android"))
        // Stored only if the register call didn't throw.
        tokenStore.pendingVerifyEmail = email
    }

    suspend fun login(email: String, password: String): Result<LoginStep> = runCatching {
        val resp = api.login(LoginRequest(email, password, "android", tokenStore.installId))
        when {
            resp.verification_required -> {
                tokenStore.pendingVerifyEmail = email
                LoginStep.VerificationRequired(email)
            }
            // If mfa_required is set but the token is null, this falls through to the session
            // branch. A null session then fails the Result via requireNotNull.
            resp.mfa_required && resp.mfa_token != null -> LoginStep.Mfa(resp.mfa_token)
            else -> {
                val session = requireNotNull(resp.session)
                onAuthenticated(session)
                LoginStep.Done
            }
        }
    }

    /** Ask the backend to send (or re-send) a verification code to this address. */
    suspend fun resendVerification(email: String): Result<Unit> = runCatching {
        api.resendVerification(EmailResendRequest(email))
    }

    /** Exchange the verification code for a session; updates login state. */
    suspend fun verifyEmailCode(email: String, code: String): Result<Unit> = runCatching {
        val session = requireNotNull(api.verifyEmailCode(VerifyEmailCodeRequest(email, code, "android", tokenStore.installId)).session)
        onAuthenticated(session)
    }

    suspend fun rotateDiscoveryCode(): Result<String> = runCatching {
        api.rotateDiscoveryCode().discovery_code
    }

    suspend fun completeMfa(mfaToken: String, code: String): Result<Unit> = runCatching {
        val session = requireNotNull(api.login2fa(Login2faRequest(mfaToken, code, client_device_id = tokenStore.installId)).session)
        onAuthenticated(session)
    }

    suspend fun logout() = withContext(NonCancellable) {
        // The refresh token is read before clear() wipes it. A failed server logout is ignored, so
        // local sign-out always completes, even when the screen that asked for it has gone.
        tokenStore.refreshToken?.let { rt -> runCatching { api.logout(LogoutRequest(rt)) } }
        tokenStore.clear()
        // A failed cache wipe still leaves the state logged out.
        runCatching { messageDao.clearAll() }
        _loggedIn.value = false
    }

    /**
     * Called when a remote sign-out is signalled: wipes the local message
     * cache and flips the state back to logged-out. Does nothing if already
     * logged out.
     */
    private suspend fun onRemoteSignOut() {
        // Makes repeated sign-out signals a no-op after the first.
        if (!_loggedIn.value) return
        runCatching { messageDao.clearAll() }
        _loggedIn.value = false
    }

    // --- Profile / avatar / 2FA (thin auth passthroughs) ---

    suspend fun me(): Result<MeResponse> = runCatching { api.me() }

    suspend fun updateProfile(displayName: String): Result<AccountDto> =
        runCatching { api.updateProfile(ProfileUpdateRequest(displayName)) }

    suspend fun uploadAvatar(bytes: ByteArray, contentType: String): Result<AccountDto> = runCatching {
        val body = bytes.toRequestBody(contentType.toMediaType())
        // The multipart field is "file" with filename "avatar".
        api.uploadAvatar(MultipartBody.Part.createFormData("file", "avatar", body))
    }

    suspend fun deleteAvatar(): Result<AccountDto> = runCatching { api.deleteAvatar() }

    suspend fun setup2fa(): Result<TwoFASetupResponse> = runCatching { api.setup2fa() }
    suspend fun enable2fa(code: String): Result<TwoFAEnableResponse> = runCatching { api.enable2fa(TwoFACodeRequest(code)) }
    suspend fun disable2fa(code: String): Result<Unit> = runCatching { api.disable2fa(TwoFACodeRequest(code)) }

    private suspend fun onAuthenticated(tokens: TokenResponse) {
        tokenStore.save(
            tokens.access_token,
            tokens.refresh_token,
            tokens.device_id,
            tokens.account.display_name ?: "",
            tokens.account.id,
        )
        // Ends any pending email verification once a session exists.
        tokenStore.pendingVerifyEmail = null
        // Set before key registration, whose failures are only logged, so login succeeds even if
        // key upload fails.
        _loggedIn.value = true
        registerDeviceKeys()
    }

    /**
     * Uploads this device's key bundle, or only refreshes the push token when
     * keys are already registered for this device. Failures are logged, not thrown.
     * [newFcmToken] is a token FCM just handed over; otherwise the current one is fetched.
     */
    suspend fun registerDeviceKeys(newFcmToken: String? = null) {
        val deviceId = tokenStore.deviceId
        // A failed push-token fetch yields null rather than aborting; the bundle is still
        // uploaded, only without a token.
        val fcmToken = newFcmToken ?: runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
        try {
            // Devices still holding pre-post-quantum keys are re-keyed first;
            // the full upload below then always runs.
            val needsReKey = protocolManager.needsPostQuantumReKey()
            if (needsReKey) protocolManager.migrateToPostQuantum()

            // Keys already registered for this device and no re-key:
            // only update the push token.
            if (!needsReKey && deviceId != null && tokenStore.keysRegisteredDeviceId == deviceId) {
                if (fcmToken != null) api.updateFcmToken(FcmTokenRequest(fcmToken))
                return
            }

            // Otherwise upload a full bundle together with the push token.
            val bundle = protocolManager.buildRegistrationBundle(ONE_TIME_PREKEYS, fcmToken)
            api.registerDeviceKeys(bundle)
        } catch (e: Exception) {
            // A failed upload returns here, before keysRegisteredDeviceId is recorded, so the next
            // call retries the full upload instead of taking the token-only path.
            Log.w("Cipher", "device key registration failed: ${e.message}")
            return
        }
        // Upload succeeded: record the registered device and mark the keys as
        // post-quantum migrated.
        try {
            // Recorded only after the server accepted the bundle. A null deviceId leaves nothing
            // recorded, so later calls keep uploading full bundles.
            if (deviceId != null) tokenStore.keysRegisteredDeviceId = deviceId
            protocolManager.markPostQuantumMigrated()
        } catch (e: Exception) {
            Log.w("Cipher", "device key registration failed: ${e.message}")
        }
    }

    /**
     * Tops up the server's one-time EC and Kyber prekeys when their counts
     * run low.
     */
    suspend fun refillPrekeysIfLow() {
        val deviceId = tokenStore.deviceId ?: return
        // Refill only applies once a bundle has been registered for this exact device.
        if (tokenStore.keysRegisteredDeviceId != deviceId) return // registerDeviceKeys handles first upload
        try {
            val count = api.prekeyCount()
            // Refills only below 16, and then back up to ONE_TIME_PREKEYS: 10 available asks for
            // 40; 16 or more asks for none.
            val needEc = if (count.ec_available < 16) ONE_TIME_PREKEYS - count.ec_available else 0
            // Kyber tops up to 25 once under 8: 5 available asks for 20.
            val needKyber = if (count.kyber_available < 8) CipherProtocolManager.KYBER_ONE_TIME_PREKEYS - count.kyber_available else 0
            if (needEc <= 0 && needKyber <= 0) return
            val (oneTimePrekeys, kyberPrekeys) = protocolManager.buildRefill(needEc, needKyber)
            api.refillPrekeys(PrekeyRefill(oneTimePrekeys, kyberPrekeys))
        } catch (e: Exception) {
            Log.w("Cipher", "prekey refill failed: ${e.message}")
        }
    }

    /**
     * Registers device keys when they aren't registered for the current
     * device or still need a post-quantum re-key; otherwise tops up prekeys.
     */
    suspend fun ensureDeviceKeysRegistered() {
        // Without a device id, neither registration nor refill runs.
        val deviceId = tokenStore.deviceId ?: return
        if (tokenStore.keysRegisteredDeviceId == deviceId && !protocolManager.needsPostQuantumReKey()) {
            refillPrekeysIfLow()
            return
        }
        registerDeviceKeys()
    }

    private companion object {
        const val ONE_TIME_PREKEYS = 50
    }
}
