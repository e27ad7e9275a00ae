package uk.co.beltebex.cipher.messaging.crypto

import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * The device's libsignal protocol store: persistent identity key pair, registration id, the map of
 * peer-identity TOFU pins, all prekeys, all sessions and sender keys.
 *
 * Backed by [KeyValueBackend]. Each record is stored as a string encoded with [SignalCodec].
 * Identity records use one-record-per-peer under [PREFIX_IDENTITY]; older multi-record entries
 * are migrated lazily by [storedIdentity].
 *
 * [protocolVersion] defaults to `1`. [isProvisioned] returns true once the identity key pair has
 * been persisted.
 */
@Singleton
class CipherSignalStore @Inject constructor(private val prefs: KeyValueBackend) : SignalProtocolStore {

    val isProvisioned: Boolean get() = prefs.contains(KEY_IDENTITY)

    fun provision(identityKeyPair: IdentityKeyPair, registrationId: Int) {
        prefs.edit {
            // The key pair and registration id are written in one edit, since isProvisioned checks
            // only the key pair.
            putString(KEY_IDENTITY, SignalCodec.encode(identityKeyPair.serialize()))
            putInt(KEY_REG_ID, registrationId)
        }
    }

    /** Allocate a unique, strictly-disjoint prekey id range for one generation pass. */
    fun reservePreKeyIds(count: Int): List<Int> {
        // The cursor starts at 1 when absent. For example, start 1 with count 100 returns ids
        // 1..100 and leaves the cursor at 101. A count of 0 returns an empty list and leaves the
        // cursor where it was.
        val start = prefs.getInt(KEY_PREKEY_CURSOR, 1)
        prefs.edit { putInt(KEY_PREKEY_CURSOR, start + count) }
        return (start until start + count).toList()
    }

    /**
     * The `!!` throws if called before provision.
     */
    override fun getIdentityKeyPair(): IdentityKeyPair =
        IdentityKeyPair(SignalCodec.decode(prefs.getString(KEY_IDENTITY)!!))

    /**
     * Returns 0 until provision has stored a registration id.
     */
    override fun getLocalRegistrationId(): Int = prefs.getInt(KEY_REG_ID, 0)

    // ── Identity (TOFU pins) ─────────────────────────────────────────────

    // One identity record per peer.
    private fun identityKey(name: String) = PREFIX_IDENTITY + name

    override fun saveIdentity(address: SignalProtocolAddress, identity: IdentityKey): IdentityKeyStore.IdentityChange {
        val key = identityKey(address.name)
        val encoded = SignalCodec.encode(identity.serialize())
        // Read the old pin before overwriting it. This read may also copy a legacy record to the
        // flat key, so a peer pinned under the old layout still reports REPLACED_EXISTING when
        // their key changes.
        val previous = storedIdentity(address.name)
        prefs.edit { putString(key, encoded) }
        // The new key is written either way. The result only reports whether a different encoded
        // key was pinned before; a first save or a repeat save gives NEW_OR_UNCHANGED.
        return if (previous != null && previous != encoded) IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        else IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
    }

    override fun isTrustedIdentity(address: SignalProtocolAddress, identity: IdentityKey, direction: IdentityKeyStore.Direction): Boolean {
        // TOFU: accept whatever was first saved; an empty slot is accepted as first contact.
        val trusted = getIdentity(address) ?: return true
        // The direction is ignored: once a key is pinned, only that exact key is trusted, for both
        // sending and receiving.
        return trusted == identity
    }

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        storedIdentity(address.name)?.let { IdentityKey(SignalCodec.decode(it), 0) }

    /** The peer identity key pinned for [peerDeviceId], or null if none. */
    fun identityFor(peerDeviceId: String): IdentityKey? =
        storedIdentity(peerDeviceId)?.let { IdentityKey(SignalCodec.decode(it), 0) }

    /** Record out-of-band verification of [peerDeviceId]'s current pin. No-op if no pin is stored. */
    fun markVerified(peerDeviceId: String) {
        val current = storedIdentity(peerDeviceId) ?: return
        // The mark is a copy of the encoded pin at this moment, not a flag, so a later identity
        // change invalidates it.
        prefs.edit { putString(PREFIX_VERIFIED + peerDeviceId, current) }
    }

    /**
     * Drop the TOFU pin for [peerDeviceId], including legacy records. The next identity saved for
     * them is pinned exactly as on first contact. Sessions and the verification mark are not
     * touched here.
     */
    fun forgetIdentity(peerDeviceId: String) {
        prefs.edit {
            remove(identityKey(peerDeviceId))
            // Every legacy slot must go as well, otherwise the next storedIdentity call would copy
            // "id.<peer>.1" back to the flat key and restore the pin.
            LEGACY_IDENTITY_NAMESPACES.forEach { ns -> remove("$PREFIX_IDENTITY$peerDeviceId.$ns") }
        }
    }

    /** Clear the verification mark for [peerDeviceId]; the pin itself is left intact. */
    fun clearVerified(peerDeviceId: String) {
        prefs.edit { remove(PREFIX_VERIFIED + peerDeviceId) }
    }

    /**
     * True when a verification mark exists for [peerDeviceId] and still matches the stored pin.
     * An identity change makes this flip to false without touching the mark.
     */
    fun isVerified(peerDeviceId: String): Boolean {
        val mark = prefs.getString(PREFIX_VERIFIED + peerDeviceId) ?: return false
        // Compares encoded strings. Once saveIdentity replaces the pin, the stored mark no longer
        // matches and this returns false, even though the mark is still present.
        return mark == storedIdentity(peerDeviceId)
    }

    /**
     * True when `peerDeviceId` was verified and then changed identity — the mark and the pin now
     * disagree. A missing pin reads as broken, never as "verified".
     */
    fun verificationBroken(peerDeviceId: String): Boolean {
        // Without a mark this is false. With a mark but no pin, the mark is compared against null,
        // so it reads as broken.
        val mark = prefs.getString(PREFIX_VERIFIED + peerDeviceId) ?: return false
        return mark != storedIdentity(peerDeviceId)
    }

    /**
     * The stored (encoded) identity for a peer. Reads the flat key first, then migrates the first
     * legacy multi-record entry found so existing installs keep their TOFU pins.
     */
    private fun storedIdentity(name: String): String? {
        // A flat record always wins over any legacy record for the same name.
        prefs.getString(PREFIX_IDENTITY + name)?.let { return it }
        // Legacy slots are tried in order 1, 2, 3, and the first hit is copied to the flat key.
        // The legacy entries stay in place, but later reads stop at the flat key.
        for (ns in LEGACY_IDENTITY_NAMESPACES) {
            val legacy = prefs.getString("$PREFIX_IDENTITY$name.$ns")
            if (legacy != null) {
                prefs.edit { putString(identityKey(name), legacy) }
                return legacy
            }
        }
        return null
    }

    // ── PreKey store ─────────────────────────────────────────────────────

    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        PreKeyRecord(SignalCodec.decode(prefs.getString(PREFIX_PREKEY + preKeyId)
            ?: throw InvalidKeyIdException("no such prekey: $preKeyId")))

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        prefs.edit { putString(PREFIX_PREKEY + preKeyId, SignalCodec.encode(record.serialize())) }
    }

    override fun containsPreKey(preKeyId: Int): Boolean = prefs.contains(PREFIX_PREKEY + preKeyId)

    override fun removePreKey(preKeyId: Int) {
        prefs.edit { remove(PREFIX_PREKEY + preKeyId) }
    }

    // ── SignedPreKey store ───────────────────────────────────────────────

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        SignedPreKeyRecord(SignalCodec.decode(prefs.getString(PREFIX_SIGNED + signedPreKeyId)
            ?: throw InvalidKeyIdException("no such signed prekey: $signedPreKeyId")))

    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        prefs.keys()
            .filter { it.startsWith(PREFIX_SIGNED) }
            .map { loadSignedPreKey(it.removePrefix(PREFIX_SIGNED).toInt()) }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        prefs.edit { putString(PREFIX_SIGNED + signedPreKeyId, SignalCodec.encode(record.serialize())) }
    }

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = prefs.contains(PREFIX_SIGNED + signedPreKeyId)

    override fun removeSignedPreKey(signedPreKeyId: Int) {
        prefs.edit { remove(PREFIX_SIGNED + signedPreKeyId) }
    }

    // ── Kyber / PQPreKey store ───────────────────────────────────────────

    /** Throws [InvalidKeyIdException] rather than returning null when the id is unknown. */
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord {
        val stored = prefs.getString(PREFIX_KYBER + kyberPreKeyId)
            ?: throw InvalidKeyIdException("no such kyber prekey: $kyberPreKeyId")
        return KyberPreKeyRecord(SignalCodec.decode(stored))
    }

    /**
     * Goes through loadKyberPreKey for each "kpk.<id>" key, so every suffix must parse as an Int.
     */
    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        prefs.keys()
            .filter { it.startsWith(PREFIX_KYBER) }
            .map { loadKyberPreKey(it.removePrefix(PREFIX_KYBER).toInt()) }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        prefs.edit { putString(PREFIX_KYBER + kyberPreKeyId, SignalCodec.encode(record.serialize())) }
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean = prefs.contains(PREFIX_KYBER + kyberPreKeyId)

    @Throws(ReusedBaseKeyException::class)
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        // Normal keys are single-use: drop on first use. The last-resort key is NEVER dropped — it
        // only stops it being reused with the exact same (kyber, signed, baseKey) triple it was used
        // with before.
        if (kyberPreKeyId != lastResortKyberPreKeyId) {
            removeKyberPreKey(kyberPreKeyId)
            return
        }
        val key = usedBaseKeyKey(kyberPreKeyId, signedPreKeyId, baseKey)
        // The check comes before the write, so a rejected reuse records nothing new. The first use
        // of a triple stores its flag and passes.
        if (prefs.contains(key)) {
            throw ReusedBaseKeyException("last-resort kyber prekey $kyberPreKeyId already used with this base key")
        }
        prefs.edit { putBoolean(key, true) }
    }

    private fun removeKyberPreKey(kyberPreKeyId: Int) {
        prefs.edit { remove(PREFIX_KYBER + kyberPreKeyId) }
    }

    var lastResortKyberPreKeyId: Int
        get() = prefs.getInt(KEY_KYBER_LAST_RESORT, -1)
        set(value) = prefs.edit { putInt(KEY_KYBER_LAST_RESORT, value) }

    /** `kused.<kyberId>.<signedId>.<sha256(baseKey) first 32 encoded chars>` — hashed so the key
     *  length stays bounded. */
    private fun usedBaseKeyKey(kyberId: Int, signedId: Int, baseKey: ECPublicKey): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(baseKey.serialize())
        // Key shape is "kused.<kyberId>.<signedId>.<32 chars>". The SHA-256 digest is a fixed 32
        // bytes, so the key length does not depend on the size of the serialized base key.
        return "$PREFIX_KYBER_USED$kyberId.$signedId.${SignalCodec.encode(digest).take(32)}"
    }

    // ── Session store ────────────────────────────────────────────────────

    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        prefs.getString(sessionKey(address))?.let { SessionRecord(SignalCodec.decode(it)) } ?: SessionRecord()

    /** Loads each address through [loadSession]; a missing session throws [NoSessionException]. */
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { address ->
            if (!containsSession(address)) throw NoSessionException(address, "no session for $address")
            loadSession(address)
        }

    /** Device ids of every stored session for [name]. */
    override fun getSubDeviceSessions(name: String): List<Int> =
        prefs.keys()
            .filter { it.startsWith("$PREFIX_SESSION$name.") }
            .mapNotNull { it.substringAfterLast('.').toIntOrNull() }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        prefs.edit { putString(sessionKey(address), SignalCodec.encode(record.serialize())) }
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean = prefs.contains(sessionKey(address))

    override fun deleteSession(address: SignalProtocolAddress) {
        prefs.edit { remove(sessionKey(address)) }
    }

    override fun deleteAllSessions(name: String) {
        prefs.edit {
            // The trailing dot keeps "sess.bob." from matching sessions of a peer named "bobby".
            val prefix = "$PREFIX_SESSION$name."
            prefs.keys().filter { it.startsWith(prefix) }.forEach { remove(it) }
        }
    }

    /**
     * Key shape is "sess.<name>.<deviceId>". getSubDeviceSessions reads the device id back as the
     * text after the last dot.
     */
    private fun sessionKey(address: SignalProtocolAddress) = "$PREFIX_SESSION${address.name}.${address.deviceId}"

    // ── SenderKey store (group messaging) ────────────────────────────────

    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {
        // The distribution id is part of the key, so one sender device can hold a separate sender
        // key per distribution.
        prefs.edit { putString(senderKeyKey(sender, distributionId), SignalCodec.encode(record.serialize())) }
    }

    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        prefs.getString(senderKeyKey(sender, distributionId))?.let { SenderKeyRecord(SignalCodec.decode(it)) }

    private fun senderKeyKey(address: SignalProtocolAddress, id: UUID) =
        "$PREFIX_SENDERKEY${address.name}.${address.deviceId}.$id"

    // ── Protocol version pin ─────────────────────────────────────────────

    /** The protocol wire version this store is pinned to. Defaults to `1`. */
    var protocolVersion: Int
        get() = prefs.getInt(KEY_PROTOCOL_VERSION, 1)
        set(value) = prefs.edit { putInt(KEY_PROTOCOL_VERSION, value) }

    /**
     * Drops every Signal session, sender key and prekey, the last-resort kyber flags and the
     * last-resort kyber id. The identity key pair, registration id and peers' pinned identity keys
     * are kept.
     */
    fun wipeSessionsAndPreKeys() {
        prefs.edit {
            prefs.keys()
                .filter {
                    // "kused." does not start with "kpk.", so used-base-key flags need their own
                    // test here. "id." and "vfy." keys are not matched, which keeps pins and
                    // verification marks.
                    it.startsWith(PREFIX_SESSION) ||
                        it.startsWith(PREFIX_PREKEY) ||
                        it.startsWith(PREFIX_SIGNED) ||
                        it.startsWith(PREFIX_KYBER) ||
                        it.startsWith(PREFIX_KYBER_USED) ||
                        it.startsWith(PREFIX_SENDERKEY)
                }
                .forEach { remove(it) }
            // The "kyber_last_resort_id" key matches no prefix above. Removing it makes
            // lastResortKyberPreKeyId read -1 again.
            remove(KEY_KYBER_LAST_RESORT)
        }
    }

    private companion object {
        const val KEY_IDENTITY = "identity_key_pair"
        const val KEY_REG_ID = "registration_id"
        const val KEY_PREKEY_CURSOR = "prekey_id_cursor"
        const val KEY_PROTOCOL_VERSION = "protocol_version"
        const val KEY_KYBER_LAST_RESORT = "kyber_last_resort_id"
        const val PREFIX_PREKEY = "pk."
        const val PREFIX_SIGNED = "spk."
        const val PREFIX_KYBER = "kpk."
        // Deliberately NOT "kpk." — the kyber scans use `keys().filter { startsWith(PREFIX_KYBER)
        // }` with `toInt()` on the suffix, so a used-flag under that prefix would throw on a
        // malformed entry.
        const val PREFIX_KYBER_USED = "kused."
        const val PREFIX_IDENTITY = "id."
        const val PREFIX_VERIFIED = "vfy."
        const val PREFIX_SESSION = "sess."
        const val PREFIX_SENDERKEY = "sk."

        // Seq namespaces written by the older multi-record identity layout, in lookup order.
        val LEGACY_IDENTITY_NAMESPACES = listOf(1, 2, 3)
    }
}
