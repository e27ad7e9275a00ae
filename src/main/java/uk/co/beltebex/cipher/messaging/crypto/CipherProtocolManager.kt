/*
 * Manages the local device's libsignal identity, prekeys, pairwise sessions and sender-key group
 * sessions, with all state in CipherSignalStore and the local device id taken from TokenStore. At
 * registration, ensureIdentity provisions an identity and buildRegistrationBundle creates a signed
 * EC prekey, single-use EC prekeys, a Kyber last-resort prekey and single-use Kyber prekeys. It
 * stores the private halves and returns only public, encoded material; buildRefill later tops up
 * the single-use keys. Peer bundles pass through buildAndProcess, which checks the pinned
 * identity, requires a Kyber prekey and builds one session per namespace address; the encrypt and
 * decrypt methods then exchange a type byte followed by the serialized message.
 * needsPostQuantumReKey stays true until markPostQuantumMigrated sets the version, and
 * acceptIdentityChange clears a peer so its next bundle builds fresh sessions.
 */
package uk.co.beltebex.cipher.messaging.crypto

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.GroupCipher
import org.signal.libsignal.protocol.groups.GroupSessionBuilder
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.data.dto.DeviceKeyRegistration
import uk.co.beltebex.cipher.data.dto.DevicePrekeyBundleDto
import uk.co.beltebex.cipher.data.dto.KyberPrekeyDto
import uk.co.beltebex.cipher.data.dto.OneTimePrekeyDto

/**
 * The single owner of Cipher's end-to-end session lifecycle, established on
 * the hybrid post-quantum X3DH handshake (message protocol v2).
 *
 * Pairwise sessions live in three address namespaces (messages, P2P and
 * calls); groups use sender keys. Encryption and decryption run one at a time: each loads a
 * session, advances it and stores it back, so two at once would reuse a message counter.
 */
@Singleton
class CipherProtocolManager @Inject constructor(
    private val store: CipherSignalStore,
    private val tokenStore: TokenStore,
) {

    /**
     * These numbers fill the device-id slot of SignalProtocolAddress, so one peer id yields three
     * independent sessions. Sessions already stored under a number are only found while that
     * number stays the same.
     */
    companion object {
        const val MESSAGE_DEVICE_ID = 1
        const val P2P_DEVICE_ID = 2
        const val CALL_DEVICE_ID = 3
        // Envelope protocol version this client speaks.
        const val PROTOCOL_VERSION = 2
        // Default number of single-use Kyber prekeys per registration upload.
        const val KYBER_ONE_TIME_PREKEYS = 25
    }

    /**
     * Falls back to the literal "self" when TokenStore has no device id. encryptGroup builds the
     * same address inline, and the two must agree so that encryption finds the sender key created
     * here.
     */
    private fun selfAddress(): SignalProtocolAddress =
        SignalProtocolAddress(tokenStore.deviceId ?: "self", MESSAGE_DEVICE_ID)

    /** A provisioned store on an older protocol must re-key. */
    fun needsPostQuantumReKey(): Boolean =
        store.isProvisioned && store.protocolVersion < PROTOCOL_VERSION

    /**
     * Forget every session and pre-key built on the old protocol. Sessions are
     * rebuilt against the peer's next bundle.
     */
    fun migrateToPostQuantum() {
        // Does not set protocolVersion, so needsPostQuantumReKey keeps returning true until
        // markPostQuantumMigrated runs.
        store.wipeSessionsAndPreKeys()
    }

    fun markPostQuantumMigrated() {
        // Once this is stored, needsPostQuantumReKey returns false for a provisioned store.
        store.protocolVersion = PROTOCOL_VERSION
    }

    fun ensureIdentity() {
        // Guarded so repeated calls keep the existing identity and registration id; the false flag
        // asks KeyHelper for a registration id in its non-extended range.
        if (!store.isProvisioned) {
            store.provision(
                IdentityKeyPair.generate(),
                KeyHelper.generateRegistrationId(false),
            )
        }
    }

    fun buildRegistrationBundle(
        oneTimeCount: Int,
        fcmToken: String?,
        kyberOneTimeCount: Int = KYBER_ONE_TIME_PREKEYS,
    ): DeviceKeyRegistration {
        // Runs first so identityKeyPair below always exists, even on a fresh store.
        ensureIdentity()
        val identity = store.identityKeyPair

        // One extra id is reserved for the signed prekey. For example, oneTimeCount = 100 reserves
        // 101 ids: ids[0] becomes the signed prekey and the remaining 100 become single-use
        // prekeys; oneTimeCount = 0 yields only the signed prekey.
        val ids = store.reservePreKeyIds(oneTimeCount + 1)
        val signedPreKey = ids[0].let { id ->
            val keyPair = ECKeyPair.generate()
            // Signing the serialized public key with the identity private key lets a peer check it
            // against identity_key in the uploaded bundle.
            val signature = identity.privateKey.calculateSignature(keyPair.publicKey.serialize())
            SignedPreKeyRecord(id, System.currentTimeMillis(), keyPair, signature)
                .also { store.storeSignedPreKey(id, it) }
        }
        val oneTimePreKeys = ids.drop(1).map { id ->
            PreKeyRecord(id, ECKeyPair.generate()).also { store.storePreKey(id, it) }
        }

        // ML-KEM prekeys: one last-resort key plus single-use ones.
        val kyberIds = store.reservePreKeyIds(kyberOneTimeCount + 1)
        // With the default count of 25, 26 ids are reserved and kyberIds[0] becomes the
        // last-resort key. Only this id is recorded in lastResortKyberPreKeyId; the single-use
        // Kyber keys are just stored.
        val lastResort = newKyberPreKey(kyberIds[0], identity).also {
            store.lastResortKyberPreKeyId = it.id
        }
        val kyberOneTime = kyberIds.drop(1).map { newKyberPreKey(it, identity) }

        // Only public keys and signatures leave this method; the private halves remain in the
        // store under the ids listed here.
        return DeviceKeyRegistration(
            registration_id = store.localRegistrationId,
            identity_key = SignalCodec.encode(identity.publicKey.serialize()),
            signed_prekey_id = signedPreKey.id,
            signed_prekey_public = SignalCodec.encode(signedPreKey.keyPair.publicKey.serialize()),
            signed_prekey_signature = SignalCodec.encode(signedPreKey.signature),
            one_time_prekeys = oneTimePreKeys.map {
                OneTimePrekeyDto(it.id, SignalCodec.encode(it.keyPair.publicKey.serialize()))
            },
            kyber_last_resort = lastResort.toDto(),
            one_time_kyber_prekeys = kyberOneTime.map { it.toDto() },
            protocol_version = PROTOCOL_VERSION,
            fcm_token = fcmToken,
        )
    }

    /** Generates, signs with the identity key and stores a Kyber-1024 prekey. */
    private fun newKyberPreKey(id: Int, identity: IdentityKeyPair): KyberPreKeyRecord {
        // Same pattern as the signed EC prekey: a fresh KYBER_1024 pair signed over its serialized
        // public key, stored before being returned.
        val keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val signature = identity.privateKey.calculateSignature(keyPair.publicKey.serialize())
        val record = KyberPreKeyRecord(id, System.currentTimeMillis(), keyPair, signature)
        store.storeKyberPreKey(id, record)
        return record
    }

    /**
     * Public half plus signature only; the same DTO shape serves the last-resort key and the
     * single-use keys.
     */
    private fun KyberPreKeyRecord.toDto(): KyberPrekeyDto = KyberPrekeyDto(
        key_id = id,
        public_key = SignalCodec.encode(keyPair.publicKey.serialize()),
        signature = SignalCodec.encode(signature),
    )

    /** Generate and store a fresh batch of single-use kex keys for upload. */
    fun buildRefill(ecCount: Int, kyberCount: Int): Pair<List<OneTimePrekeyDto>, List<KyberPrekeyDto>> {
        // Does not call ensureIdentity, so the store must already be provisioned. Unlike
        // registration, no new signed prekey or last-resort Kyber key is made.
        val identity = store.identityKeyPair
        val ec = store.reservePreKeyIds(ecCount).map { id ->
            PreKeyRecord(id, ECKeyPair.generate()).also { store.storePreKey(id, it) }
                .let { OneTimePrekeyDto(it.id, SignalCodec.encode(it.keyPair.publicKey.serialize())) }
        }
        val kyber = store.reservePreKeyIds(kyberCount).map {
            newKyberPreKey(it, identity).toDto()
        }
        return ec to kyber
    }

    /**
     * Shared by all three ensure*Session methods; the namespace picks which session address is
     * built.
     */
    private fun buildAndProcess(peerDeviceId: String, bundle: DevicePrekeyBundleDto, namespace: Int) {
        val address = SignalProtocolAddress(peerDeviceId, namespace)
        val remoteIdentity = IdentityKey(SignalCodec.decode(bundle.identity_key), 0)
        val knownIdentity = store.getIdentity(address)
        // A first contact (nothing pinned) passes through, but a pinned key that differs throws
        // before any session work, even when a session already exists.
        if (knownIdentity != null && knownIdentity != remoteIdentity) {
            throw IdentityChangedException(peerDeviceId)
        }
        // An existing session is kept as is, so a newer bundle never replaces a working session;
        // acceptIdentityChange is what clears it.
        if (store.containsSession(address)) return

        // The one-time EC prekey is optional: when absent, the bundle carries id -1 and a null
        // key.
        val oneTime = bundle.one_time_prekey
        val kyber = bundle.kyber_prekey
            // Refuse plain-X3DH bundles without a Kyber prekey.
            ?: throw PostQuantumUnsupportedException(peerDeviceId)
        val preKeyBundle = PreKeyBundle(
            bundle.registration_id,
            namespace,
            oneTime?.key_id ?: -1,
            oneTime?.let { ECPublicKey(SignalCodec.decode(it.public_key), 0) },
            bundle.signed_prekey_id,
            ECPublicKey(SignalCodec.decode(bundle.signed_prekey_public), 0),
            SignalCodec.decode(bundle.signed_prekey_signature),
            remoteIdentity,
            kyber.key_id,
            KEMPublicKey(SignalCodec.decode(kyber.public_key)),
            SignalCodec.decode(kyber.signature),
        )
        // The builder verifies the signed-prekey and Kyber signatures against remoteIdentity, then
        // saves the new session through the store for this address.
        SessionBuilder(store, address).process(preKeyBundle)
    }

    /** Build a session from a peer device's pre-key bundle (no-op if one exists). */
    fun ensureSession(peerDeviceId: String, bundle: DevicePrekeyBundleDto) {
        buildAndProcess(peerDeviceId, bundle, MESSAGE_DEVICE_ID)
    }

    /** Encrypt a plaintext for a peer device. Returns the encoded type byte followed by the message. */
    @Synchronized
    fun encryptTo(peerDeviceId: String, plaintext: ByteArray): String {
        // Uses the MESSAGE_DEVICE_ID address, so it needs a session from ensureSession or from an
        // earlier incoming prekey message.
        val address = SignalProtocolAddress(peerDeviceId, MESSAGE_DEVICE_ID)
        val message = SessionCipher(store, address).encrypt(plaintext)
        // Prepends the libsignal type byte, so a prekey message (PREKEY_TYPE, 3) is sent as [3] +
        // serialized bytes and an ordinary one (WHISPER_TYPE, 2) as [2] + serialized bytes.
        val envelope = byteArrayOf(message.type.toByte()) + message.serialize()
        return SignalCodec.encode(envelope)
    }

    /** Decrypt an envelope from a peer device. Throws on untrusted identity. */
    @Synchronized
    fun decryptFrom(peerDeviceId: String, ciphertext: String): ByteArray {
        val address = SignalProtocolAddress(peerDeviceId, MESSAGE_DEVICE_ID)
        val cipher = SessionCipher(store, address)
        val envelope = SignalCodec.decode(ciphertext)
        // Reads the byte written by encryptTo; an empty decoded envelope throws an index exception
        // here.
        val type = envelope[0].toInt()
        val payload = envelope.copyOfRange(1, envelope.size)
        // A prekey message can create the session on the receiving side and use up the referenced
        // single-use prekey; every other type byte is parsed as a plain SignalMessage.
        return if (type == CiphertextMessage.PREKEY_TYPE) {
            cipher.decrypt(PreKeySignalMessage(payload))
        } else {
            cipher.decrypt(SignalMessage(payload))
        }
    }

    // ── P2P namespace ──

    fun ensureP2pSession(peerDeviceId: String, bundle: DevicePrekeyBundleDto) {
        // Same checks as ensureSession, but the session is stored under P2P_DEVICE_ID and never
        // shared with messages or calls.
        buildAndProcess(peerDeviceId, bundle, P2P_DEVICE_ID)
    }

    fun hasP2pSession(peerDeviceId: String): Boolean =
        store.containsSession(SignalProtocolAddress(peerDeviceId, P2P_DEVICE_ID))

    @Synchronized
    fun encryptP2p(peerDeviceId: String, plaintext: ByteArray): String {
        val address = SignalProtocolAddress(peerDeviceId, P2P_DEVICE_ID)
        val message = SessionCipher(store, address).encrypt(plaintext)
        // Same envelope layout as encryptTo, so decryptP2p parses it identically.
        val envelope = byteArrayOf(message.type.toByte()) + message.serialize()
        return SignalCodec.encode(envelope)
    }

    @Synchronized
    fun decryptP2p(peerDeviceId: String, ciphertext: String): ByteArray {
        val address = SignalProtocolAddress(peerDeviceId, P2P_DEVICE_ID)
        val cipher = SessionCipher(store, address)
        val envelope = SignalCodec.decode(ciphertext)
        val type = envelope[0].toInt()
        val payload = envelope.copyOfRange(1, envelope.size)
        return if (type == CiphertextMessage.PREKEY_TYPE) {
            cipher.decrypt(PreKeySignalMessage(payload))
        } else {
            cipher.decrypt(SignalMessage(payload))
        }
    }

    // ── Call namespace ──

    fun ensureCallSession(peerDeviceId: String, bundle: DevicePrekeyBundleDto) {
        // Builds the call-namespace session; encryptCall and decryptCall need it, or an incoming
        // prekey message, first.
        buildAndProcess(peerDeviceId, bundle, CALL_DEVICE_ID)
    }

    fun hasCallSession(peerDeviceId: String): Boolean =
        store.containsSession(SignalProtocolAddress(peerDeviceId, CALL_DEVICE_ID))

    @Synchronized
    fun encryptCall(peerDeviceId: String, plaintext: ByteArray): String {
        val address = SignalProtocolAddress(peerDeviceId, CALL_DEVICE_ID)
        val message = SessionCipher(store, address).encrypt(plaintext)
        // Type byte plus serialized message, as in the other namespaces.
        val envelope = byteArrayOf(message.type.toByte()) + message.serialize()
        return SignalCodec.encode(envelope)
    }

    @Synchronized
    fun decryptCall(peerDeviceId: String, ciphertext: String): ByteArray {
        val address = SignalProtocolAddress(peerDeviceId, CALL_DEVICE_ID)
        val cipher = SessionCipher(store, address)
        val envelope = SignalCodec.decode(ciphertext)
        val type = envelope[0].toInt()
        val payload = envelope.copyOfRange(1, envelope.size)
        return if (type == CiphertextMessage.PREKEY_TYPE) {
            cipher.decrypt(PreKeySignalMessage(payload))
        } else {
            cipher.decrypt(SignalMessage(payload))
        }
    }

    // ── Safety numbers ──

    /** Null if our own device id or the peer's identity key is not known yet. */
    fun safetyNumber(peerDeviceId: String): String? {
        // Uses our own device id and identity public key together with the peer's pinned key, so
        // both sides can compute the same number from the same inputs.
        val self = tokenStore.deviceId ?: return null
        val remote = store.identityFor(peerDeviceId) ?: return null
        return SafetyNumber.compute(self, store.identityKeyPair.publicKey, peerDeviceId, remote)
    }

    fun isVerified(peerDeviceId: String) = store.isVerified(peerDeviceId)
    fun verificationBroken(peerDeviceId: String) = store.verificationBroken(peerDeviceId)

    /** True when [currentIdentityKey] (the peer's key as the server now gives it) is not the key pinned here. */
    fun identityChanged(peerDeviceId: String, currentIdentityKey: String): Boolean =
        store.identityFor(peerDeviceId)?.let { it != IdentityKey(SignalCodec.decode(currentIdentityKey), 0) } ?: false
    fun markVerified(peerDeviceId: String) = store.markVerified(peerDeviceId)
    fun clearVerified(peerDeviceId: String) = store.clearVerified(peerDeviceId)

    /** Drop the verification, stored identity and sessions in every namespace for a peer. */
    fun acceptIdentityChange(peerDeviceId: String) {
        // After these steps, buildAndProcess sees no pinned identity and no session, so the next
        // ensure*Session call with the new bundle pins the new key and builds fresh sessions in
        // each namespace.
        store.clearVerified(peerDeviceId)
        store.forgetIdentity(peerDeviceId)
        listOf(MESSAGE_DEVICE_ID,
            P2P_DEVICE_ID,
            CALL_DEVICE_ID)
            .forEach { store.deleteSession(SignalProtocolAddress(peerDeviceId, it)) }
    }

    // ── Group (sender keys) ──

    private fun distributionId(conversationId: String): UUID =
        UUID.fromString(conversationId)

    /**
     * conversationId must be a UUID string, since distributionId uses UUID.fromString, which
     * throws IllegalArgumentException otherwise. The serialized result is what peers pass to
     * processSenderKeyDistribution.
     */
    fun createSenderKeyDistribution(conversationId: String): ByteArray =
        GroupSessionBuilder(store).create(selfAddress(), distributionId(conversationId)).serialize()

    fun processSenderKeyDistribution(senderDeviceId: String, message: ByteArray) {
        // Sender keys are stored under the sender's MESSAGE_DEVICE_ID address.
        val address = SignalProtocolAddress(senderDeviceId, MESSAGE_DEVICE_ID)
        GroupSessionBuilder(store).process(address, SenderKeyDistributionMessage(message))
    }

    @Synchronized
    fun encryptGroup(conversationId: String, plaintext: ByteArray): String {
        // Fails unless createSenderKeyDistribution has already run for this conversation under the
        // same self address.
        val message = GroupCipher(store, SignalProtocolAddress(tokenStore.deviceId ?: "self", MESSAGE_DEVICE_ID))
            .encrypt(distributionId(conversationId), plaintext)
        // Group ciphertext carries no leading type byte, unlike the pairwise envelopes.
        return SignalCodec.encode(message.serialize())
    }

    /**
     * The ciphertext is decoded and handed over whole; there is no type byte to strip, matching
     * encryptGroup.
     */
    @Synchronized
    fun decryptGroup(senderDeviceId: String, ciphertext: String): ByteArray {
        val cipher = GroupCipher(store, SignalProtocolAddress(senderDeviceId, MESSAGE_DEVICE_ID))
        // Decryption needs a sender key from this sender, stored earlier by
        // processSenderKeyDistribution under the sender's MESSAGE_DEVICE_ID address.
        return cipher.decrypt(SignalCodec.decode(ciphertext))
    }

}
