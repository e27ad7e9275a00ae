package uk.co.beltebex.cipher.auth

import android.content.Context
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/** Persists tokens (encrypted at rest) and the device identity across restarts. */
@Singleton
class TokenStore @Inject constructor(@ApplicationContext context: Context) {

    /**
     * The master key is an AES-256-GCM key. Key names are encrypted deterministically with
     * AES-256-SIV, so lookups by name still work.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "cipher_secure_prefs",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Passing null to putString removes the key.
     */
    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(value) = prefs.edit().putString(KEY_ACCESS, value).apply()
    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(value) = prefs.edit().putString(KEY_REFRESH, value).apply()
    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE, null)
        set(value) = prefs.edit().putString(KEY_DEVICE, value).apply()
    var displayName: String?
        get() = prefs.getString(KEY_DISPLAY_NAME, null)
        set(value) = prefs.edit().putString(KEY_DISPLAY_NAME, value).apply()
    var accountId: String?
        get() = prefs.getString(KEY_ACCOUNT, null)
        set(value) = prefs.edit().putString(KEY_ACCOUNT, value).apply()

    /**
     * The device id for which key registration last completed, or null if it
     * never has. Kept across [clear].
     */
    var keysRegisteredDeviceId: String?
        get() = prefs.getString(KEY_KEYS_DEVICE, null)
        set(deviceId) =
        prefs.edit {
            // A null deviceId removes the entry, so the getter returns null again.
            if (deviceId == null) remove(KEY_KEYS_DEVICE)
            else putString(KEY_KEYS_DEVICE, deviceId)
        }

    /**
     * A random id created on first use and kept for the lifetime of the install;
     * [clear] preserves it.
     */
    val installId: String get() {
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        // apply() updates the in-memory copy at once, so later calls in this process return this
        // same id.
        prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    // Email awaiting verification; a null or blank value removes it.
    var pendingVerifyEmail: String?
        get() = prefs.getString(KEY_PENDING_VERIFY, null)
        set(email) =
        prefs.edit {
            if (email.isNullOrBlank()) remove(KEY_PENDING_VERIFY) else putString(KEY_PENDING_VERIFY, email)
        }

    /**
     * Both tokens are required; an access token alone does not count as logged in.
     */
    fun isLoggedIn(): Boolean = accessToken != null && refreshToken != null

    /**
     * All five values are written in one edit, so readers never see a new access token paired with
     * an old refresh token.
     */
    fun save(access: String, refresh: String, deviceId: String, displayName: String, accountId: String) {
        prefs.edit {
            putString(KEY_ACCESS, access)
            putString(KEY_REFRESH, refresh)
            putString(KEY_DEVICE, deviceId)
            putString(KEY_DISPLAY_NAME, displayName)
            putString(KEY_ACCOUNT, accountId)
        }
    }

    fun clear() {
        // Preserve the install id and the key registration cache across a wipe:
        // both describe this install, not the signed-in account.
        val installId = prefs.getString(KEY_INSTALL_ID, null)
        val keysDevice = prefs.getString(KEY_KEYS_DEVICE, null)
        prefs.edit().clear().apply()
        prefs.edit {
            if (installId != null) putString(KEY_INSTALL_ID, installId)
            if (keysDevice != null) putString(KEY_KEYS_DEVICE, keysDevice)
        }
    }

    /**
     * These strings are the persisted key names. Renaming one orphans the value already stored
     * under the old name.
     */
    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_DEVICE = "device_id"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_ACCOUNT = "account_id"
        const val KEY_KEYS_DEVICE = "keys_registered_device"
        const val KEY_PENDING_VERIFY = "pending_verify_email"
        const val KEY_INSTALL_ID = "install_id"
    }
}
