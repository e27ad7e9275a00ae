package uk.co.beltebex.cipher.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stores lock-screen state with three tiers: App (global Cipher lock),
 * Internal (the built-in default applied to every conversation unless it has a
 * specific PRIMARY credential), and per-Conversation.
 *
 * - The global lock/PIN is in the App scope ("app.*").
 * - Per-chat locks set their own credentials; without them, conversations are
 *   sealed with the Internal credential ("internal.PRIMARY.*").
 * - Internal and conversation credentials are PBKDF2 hashed exactly like the
 *   global PIN.
 * - Each scope can have a DURESS credential for fake-wipe unlock.
 * - Failed attempts are counted per gate (app, internal, or conv.id) and an
 *   escalating lockout timer is enforced across app restarts.
 *
 * Data is encrypted at rest via EncryptedSharedPreferences.
 */
@Singleton
class LockStore @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    init {
        migrateLegacyIfNeeded()
    }

    private val _method = MutableStateFlow(readMethod(SLOT_APP, CredentialRole.PRIMARY))
    val lockMethod: StateFlow<LockMethod> = _method

    private val _internalMethod = MutableStateFlow(readMethod(SLOT_INTERNAL, CredentialRole.PRIMARY))
    val internalLockMethod: StateFlow<LockMethod> = _internalMethod

    private val _biometric = MutableStateFlow(prefs.getBoolean(KEY_BIOMETRIC, false))
    val biometricEnabled: StateFlow<Boolean> = _biometric

    private val _autoLockDelay = MutableStateFlow(readAutoLockDelay())
    val autoLockDelay: StateFlow<AutoLockDelay> = _autoLockDelay

    private val _lockedConversations = MutableStateFlow(
        prefs.getStringSet(KEY_LOCKED, emptySet())!!.toSet()
    )
    val lockedConversations: StateFlow<Set<String>> = _lockedConversations

    /** True while a duress unlock is in effect. */
    private val _duressActive = MutableStateFlow(prefs.getBoolean(KEY_DURESS_ACTIVE, false))
    val duressActive: StateFlow<Boolean> = _duressActive

    /** Incremented on every credential or relock-delay change so dependent flows can react. */
    private val _credentialsVersion = MutableStateFlow(0)
    val credentialsVersion: StateFlow<Int> = _credentialsVersion

    // ── Credential management ────────────────────────────────────────────────

    fun setCredential(
        scope: LockScope,
        role: CredentialRole,
        method: LockMethod,
        secret: String,
        depth: WipeDepth = WipeDepth.LOCAL
    ): SetCredentialResult {
        if (method == LockMethod.NONE) return SetCredentialResult.INVALID
        if (role == CredentialRole.DURESS && !hasCredential(scope, CredentialRole.PRIMARY)) {
            return SetCredentialResult.NEEDS_PRIMARY
        }
        // Primary and duress credentials must differ within a scope, otherwise unlock
        // can't decide real vs decoy. This applies to global and per-chat alike.
        val otherRole = if (role == CredentialRole.PRIMARY) CredentialRole.DURESS else CredentialRole.PRIMARY
        if (matches(scope, otherRole, secret)) return SetCredentialResult.MUST_DIFFER

        val slot = slotOf(scope)
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val editor = prefs.edit()
            .putString(methodKey(slot, role), method.name)
            .putString(saltKey(slot, role), b64(salt))
            .putString(hashKey(slot, role), b64(pbkdf2(secret, salt)))
        if (role == CredentialRole.DURESS) editor.putString(depthKey(slot, role), depth.name)
        editor.apply()
        resetLockoutAndApply(scope)
        onCredentialsChanged(scope, role)
        return SetCredentialResult.OK
    }

    /**
     * Remove a credential. Removing the PRIMARY also removes its DURESS (which can't
     * exist alone); removing the App-scope PRIMARY additionally disables biometrics
     * and any duress-active state.
     */
    fun clearCredential(scope: LockScope, role: CredentialRole) {
        val slot = slotOf(scope)
        val editor = prefs.edit()
            .remove(methodKey(slot, role))
            .remove(saltKey(slot, role))
            .remove(hashKey(slot, role))
            .remove(depthKey(slot, role))
        if (role == CredentialRole.PRIMARY) {
            editor.remove(methodKey(slot, CredentialRole.DURESS))
                .remove(saltKey(slot, CredentialRole.DURESS))
                .remove(hashKey(slot, CredentialRole.DURESS))
                .remove(depthKey(slot, CredentialRole.DURESS))
            if (scope is LockScope.App) {
                editor.putBoolean(KEY_BIOMETRIC, false)
                editor.putBoolean(KEY_DURESS_ACTIVE, false)
            }
        }
        resetLockout(scope, editor)
        editor.apply()
        if (scope is LockScope.App && role == CredentialRole.PRIMARY) _duressActive.value = false
        if (scope is LockScope.App && role == CredentialRole.PRIMARY) _biometric.value = false
        onCredentialsChanged(scope, role)
    }

    fun setDuressActive(active: Boolean) {
        prefs.edit().putBoolean(KEY_DURESS_ACTIVE, active).apply()
        _duressActive.value = active
    }

    fun setBiometricEnabled(enabled: Boolean) {
        val canEnable = enabled && _method.value != LockMethod.NONE
        prefs.edit().putBoolean(KEY_BIOMETRIC, canEnable).apply()
        _biometric.value = canEnable
    }

    // ── Auto-lock ────────────────────────────────────────────────────────────

    fun setAutoLockDelay(delay: AutoLockDelay) {
        prefs.edit().putString(KEY_AUTO_LOCK, delay.name).apply()
        _autoLockDelay.value = delay
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    fun hasCredential(scope: LockScope, role: CredentialRole): Boolean =
        readMethod(slotOf(scope), role) != LockMethod.NONE

    fun duressDepth(scope: LockScope): WipeDepth = runCatching {
        WipeDepth.valueOf(prefs.getString(depthKey(slotOf(scope), CredentialRole.DURESS), WipeDepth.LOCAL.name)!!)
    }.getOrDefault(WipeDepth.LOCAL)

    /** Effective PRIMARY method for a scope: the scope's own, else Internal for conversations. */
    fun effectiveMethod(scope: LockScope): LockMethod {
        val own = readMethod(slotOf(scope), CredentialRole.PRIMARY)
        if (own != LockMethod.NONE) return own
        return if (scope is LockScope.Conversation) _internalMethod.value else LockMethod.NONE
    }

    fun hasEffectivePrimary(scope: LockScope): Boolean =
        effectiveMethod(scope) != LockMethod.NONE

    /** True if a conversation is being sealed with the Internal credential (not its own). */
    fun usesInternalCredential(scope: LockScope.Conversation): Boolean =
        !hasCredential(scope, CredentialRole.PRIMARY) && _internalMethod.value != LockMethod.NONE

    /** Remaining lockout seconds for a gate (app, internal, or conv.id), or 0 if not locked out. */
    fun lockoutSecondsRemaining(scope: LockScope, nowMs: Long = System.currentTimeMillis()): Long {
        val gate = gateOf(scope)
        val until = prefs.getLong(lockoutKey(gate), 0L)
        return if (until > nowMs) ((until - nowMs) + 999) / 1000 else 0L
    }

    // ── Verification ─────────────────────────────────────────────────────────

    /**
     * Verify [secret] for [scope], falling back to the Internal credential when a
     * conversation has no credential of its own. On success returns which role
     * matched (duress triggers a fake-wipe at the chosen depth); otherwise counts a
     * failure that feeds the escalating lockout. While locked out it only returns
     * [VerifyResult.LockedOut].
     */
    fun verify(scope: LockScope, secret: String): VerifyResult {
        val now = System.currentTimeMillis()
        val gate = gateOf(scope)
        // Conversations inherit the Internal credential when they have no PRIMARY of
        // their own; App/Internal scopes use their own slot.
        val authScope =
            if (scope is LockScope.Conversation && !hasCredential(scope, CredentialRole.PRIMARY)) {
                LockScope.Internal
            } else scope
        val slot = slotOf(authScope)
        val pSalt = readSalt(slot, CredentialRole.PRIMARY)
        val pHash = readHash(slot, CredentialRole.PRIMARY)

        if (pSalt == null || pHash == null) return VerifyResult.Failure(MAX_ATTEMPTS)

        // A locked-out gate checks no secret, right or wrong, until its timer runs out.
        val locked = lockoutSecondsRemaining(scope, now)
        if (locked > 0) return VerifyResult.LockedOut(locked)

        val dSalt = readSalt(slot, CredentialRole.DURESS)
        val dHash = readHash(slot, CredentialRole.DURESS)
        // Both derivations always run, whether or not a duress credential exists.
        val pDerived = pbkdf2(secret, pSalt)
        val dDerived = pbkdf2(secret, dSalt ?: pSalt)
        val pMatch = MessageDigest.isEqual(pDerived, pHash)
        val dMatch = dHash != null && dSalt != null && MessageDigest.isEqual(dDerived, dHash)

        if (pMatch) {
            resetLockoutAndApply(scope); return VerifyResult.PrimarySuccess
        }
        if (dMatch) {
            resetLockoutAndApply(scope)
            return VerifyResult.DuressSuccess(authScope, duressDepth(authScope))
        }

        val attempts = prefs.getInt(attemptsKey(gate), 0) + 1
        val editor = prefs.edit().putInt(attemptsKey(gate), attempts)
        return if (attempts >= MAX_ATTEMPTS) {
            val lockoutMs = lockoutMillisFor(attempts)
            editor.putLong(lockoutKey(gate), now + lockoutMs).apply()
            VerifyResult.LockedOut((lockoutMs + 999) / 1000)
        } else {
            editor.apply()
            VerifyResult.Failure(MAX_ATTEMPTS - attempts)
        }
    }

    // ── Conversations ────────────────────────────────────────────────────────

    fun setConversationLocked(conversationId: String, locked: Boolean) {
        val current = _lockedConversations.value.toMutableSet()
        if (locked) current.add(conversationId) else current.remove(conversationId)
        prefs.edit().putStringSet(KEY_LOCKED, current).apply()
        _lockedConversations.value = current
    }

    /** Background-lapse delay after which this chat re-locks (IMMEDIATE when never set). */
    fun chatRelockDelay(conversationId: String): ChatRelockDelay = runCatching {
        ChatRelockDelay.valueOf(prefs.getString(relockKey(conversationId), ChatRelockDelay.IMMEDIATE.name)!!)
    }.getOrDefault(ChatRelockDelay.IMMEDIATE)

    fun setChatRelockDelay(conversationId: String, delay: ChatRelockDelay) {
        prefs.edit().putString(relockKey(conversationId), delay.name).apply()
        _credentialsVersion.value += 1
    }

    /** A conversation counts as locked when marked locked AND it has an effective credential. */
    fun isConversationLocked(conversationId: String): Boolean =
        conversationId in _lockedConversations.value &&
            hasEffectivePrimary(LockScope.Conversation(conversationId))

    // ── Internals ────────────────────────────────────────────────────────────

    private fun matches(scope: LockScope, role: CredentialRole, secret: String): Boolean {
        val slot = slotOf(scope)
        val salt = readSalt(slot, role) ?: return false
        val hash = readHash(slot, role) ?: return false
        return MessageDigest.isEqual(pbkdf2(secret, salt), hash)
    }

    private fun onCredentialsChanged(scope: LockScope, role: CredentialRole) {
        // Keep the global and Internal StateFlows in sync. Per-chat changes only
        // bump the credentials version.
        if (role == CredentialRole.PRIMARY) {
            when (scope) {
                is LockScope.App -> _method.value = readMethod(SLOT_APP, CredentialRole.PRIMARY)
                is LockScope.Internal -> _internalMethod.value = readMethod(SLOT_INTERNAL, CredentialRole.PRIMARY)
                is LockScope.Conversation -> Unit
            }
        }
        _credentialsVersion.value += 1
    }

    private fun resetLockout(scope: LockScope, editor: SharedPreferences.Editor) {
        val gate = gateOf(scope)
        editor.putInt(attemptsKey(gate), 0).putLong(lockoutKey(gate), 0L)
    }

    private fun resetLockoutAndApply(scope: LockScope) {
        val gate = gateOf(scope)
        prefs.edit().putInt(attemptsKey(gate), 0).putLong(lockoutKey(gate), 0L).apply()
    }

    private fun readMethod(slot: String, role: CredentialRole): LockMethod = runCatching {
        LockMethod.valueOf(prefs.getString(methodKey(slot, role), LockMethod.NONE.name)!!)
    }.getOrDefault(LockMethod.NONE)

    private fun readAutoLockDelay(): AutoLockDelay = runCatching {
        AutoLockDelay.valueOf(prefs.getString(KEY_AUTO_LOCK, AutoLockDelay.IMMEDIATE.name)!!)
    }.getOrDefault(AutoLockDelay.IMMEDIATE)

    private fun readSalt(slot: String, role: CredentialRole): ByteArray? =
        prefs.getString(saltKey(slot, role), null)?.let { unb64(it) }

    private fun readHash(slot: String, role: CredentialRole): ByteArray? =
        prefs.getString(hashKey(slot, role), null)?.let { unb64(it) }

    private fun pbkdf2(secret: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, KEY_BITS)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /**
     * Schema migrations. [KEY_SCHEMA] tracks the version; each migration only runs
     * when the stored version is below its target.
     *
     * v1: multi-scope credentials — the legacy global-only keys (method/salt/hash/
     *     attempts/lockout_until) move into the App scope ("app.*").
     * v2: Internal scope — when conversations are locked and no Internal PRIMARY
     *     exists yet, the App PRIMARY is copied into the Internal scope ("internal.*")
     *     so locked chats keep their credential.
     */
    private fun migrateLegacyIfNeeded() {
        val version = prefs.getInt(KEY_SCHEMA, 0)
        if (version >= SCHEMA_VERSION) return
        if (version < 1) migrateV0toV1()
        if (version < 2) migrateV1toV2()
        prefs.edit().putInt(KEY_SCHEMA, SCHEMA_VERSION).apply()
    }

    private fun migrateV0toV1() {
        val legacyMethod = prefs.getString(LEGACY_METHOD, null)
        if (legacyMethod != null && legacyMethod != LockMethod.NONE.name) {
            val editor = prefs.edit()
                .putString(methodKey(SLOT_APP, CredentialRole.PRIMARY), legacyMethod)
            prefs.getString(LEGACY_SALT, null)?.let { editor.putString(saltKey(SLOT_APP, CredentialRole.PRIMARY), it) }
            prefs.getString(LEGACY_HASH, null)?.let { editor.putString(hashKey(SLOT_APP, CredentialRole.PRIMARY), it) }
            editor.putInt(attemptsKey(GATE_APP), prefs.getInt(LEGACY_ATTEMPTS, 0))
                .putLong(lockoutKey(GATE_APP), prefs.getLong(LEGACY_LOCKOUT, 0L))
                .remove(LEGACY_METHOD).remove(LEGACY_SALT).remove(LEGACY_HASH)
                .remove(LEGACY_ATTEMPTS).remove(LEGACY_LOCKOUT)
                .apply()
        }
    }

    private fun migrateV1toV2() {
        val hasLocked = prefs.getStringSet(KEY_LOCKED, emptySet())!!.isNotEmpty()
        val internalEmpty = prefs.getString(methodKey(SLOT_INTERNAL, CredentialRole.PRIMARY), null) == null
        val appPrimary = prefs.getString(methodKey(SLOT_APP, CredentialRole.PRIMARY), null)
        if (hasLocked && internalEmpty && appPrimary != null && appPrimary != LockMethod.NONE.name) {
            val editor = prefs.edit()
                .putString(methodKey(SLOT_INTERNAL, CredentialRole.PRIMARY), appPrimary)
            prefs.getString(saltKey(SLOT_APP, CredentialRole.PRIMARY), null)
                ?.let { editor.putString(saltKey(SLOT_INTERNAL, CredentialRole.PRIMARY), it) }
            prefs.getString(hashKey(SLOT_APP, CredentialRole.PRIMARY), null)
                ?.let { editor.putString(hashKey(SLOT_INTERNAL, CredentialRole.PRIMARY), it) }
            editor.apply()
        }
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    private fun lockoutMillisFor(attempts: Int): Long = when (attempts - MAX_ATTEMPTS) {
        0 -> 30_000L
        1 -> 60_000L
        2 -> 300_000L
        else -> 900_000L
    }

    private companion object {
        private const val PREFS_NAME = "cipher_lock"
        private const val KEY_BIOMETRIC = "biometric"
        private const val KEY_LOCKED = "locked_conversations"
        private const val KEY_AUTO_LOCK = "auto_lock_delay"
        private const val KEY_SCHEMA = "schema_version"
        private const val KEY_DURESS_ACTIVE = "duress_active"

        private const val SCHEMA_VERSION = 2
        private const val MAX_ATTEMPTS = 5
        private const val ITERATIONS = 120_000
        private const val SALT_BYTES = 16
        private const val KEY_BITS = 256

        private const val SLOT_APP = "app"
        private const val SLOT_INTERNAL = "internal"

        // Pre-v1 keys, read only during migration.
        private const val LEGACY_METHOD = "method"
        private const val LEGACY_SALT = "salt"
        private const val LEGACY_HASH = "hash"
        private const val LEGACY_ATTEMPTS = "attempts"
        private const val LEGACY_LOCKOUT = "lockout_until"

        // Slot/scope names: "app", "internal", and "conv.<id>".
        private const val GATE_APP = "app"
        private const val GATE_INTERNAL = "internal"

        fun slotOf(scope: LockScope): String = when (scope) {
            is LockScope.App -> SLOT_APP
            is LockScope.Internal -> SLOT_INTERNAL
            is LockScope.Conversation -> "conv.${scope.id}"
        }

        fun gateOf(scope: LockScope): String = when (scope) {
            is LockScope.App -> GATE_APP
            is LockScope.Internal -> GATE_INTERNAL
            is LockScope.Conversation -> "conv.${scope.id}"
        }

        // v2 namespaced keys.
        fun methodKey(slot: String, role: CredentialRole) = "$slot.${role.name}.method"
        fun saltKey(slot: String, role: CredentialRole) = "$slot.${role.name}.salt"
        fun hashKey(slot: String, role: CredentialRole) = "$slot.${role.name}.hash"
        fun depthKey(slot: String, role: CredentialRole) = "$slot.${role.name}.depth"
        fun attemptsKey(gate: String) = "$gate.attempts"
        fun lockoutKey(gate: String) = "$gate.lockout_until"
        fun relockKey(conversationId: String) = "conv.$conversationId.relock_delay"
    }
}
