/*
 * Runs two or more independent protocol stacks against each other in one process to check session
 * setup, messages in both directions, identity changes, stale prekey ids, encryption from several
 * threads at once, and attachment encryption. Each Side has its own CipherProtocolManager,
 * preferences and token store. A peer calls ensureSession with the other Side's bundle before
 * encryptTo and decryptFrom can pair up. connected has the initiator send first and checks that
 * one round trip succeeds, because the receiver can only reply after it has decrypted that first
 * message. The attachment test passes the key and IV through an encoded manifest, so decryption
 * relies only on what the manifest carries.
 */
package uk.co.beltebex.cipher.messaging.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.UntrustedIdentityException
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.data.dto.DevicePrekeyBundleDto
import uk.co.beltebex.cipher.di.AppModule
import uk.co.beltebex.cipher.messaging.AttachmentManifest
import uk.co.beltebex.cipher.messaging.MessagePayload
import uk.co.beltebex.cipher.messaging.PayloadCodec
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.DeviceContext
import uk.co.beltebex.cipher.testing.app

/** The end-to-end layer between two devices' own stores: sessions and attachments. */
@RunWith(AppTestRunner::class)
class SessionCryptoTest {
    /** One install: its token store names the device, its Signal store sits on its own preferences. */
    private class Side(val deviceId: String, install: String = deviceId) {
        /**
         * The context is keyed by install rather than device id, so two Sides with the same id and
         * different installs get separate preferences and therefore separate identities. The
         * reinstall in the first test depends on this.
         */
        private val context = DeviceContext(app, install)
        /**
         * ensureIdentity runs at construction, so bundle, send and open can be called on a new
         * Side at once.
         */
        val protocol = CipherProtocolManager(
            CipherSignalStore(SharedPreferencesBackend(context.getSharedPreferences("signal", 0))),
            TokenStore(context).also { it.save("access", "refresh", deviceId, deviceId, deviceId) },
        ).apply { ensureIdentity() }

        /**
         * What the server hands a peer for this device: one of each prekey from the registration, the
         * Kyber one the last-resort key once the one-time ones have run out.
         */
        fun bundle(lastResortKyber: Boolean = false): DevicePrekeyBundleDto = protocol.buildRegistrationBundle(2, null, 2).let {
            // The bundle takes only the first one-time prekey. With lastResortKyber set, the Kyber
            // slot holds the last-resort key instead of a one-time one, so two sessions built from
            // one bundle compete only for the classical one-time prekey.
            DevicePrekeyBundleDto(
                deviceId, it.registration_id, it.identity_key, it.signed_prekey_id, it.signed_prekey_public,
                it.signed_prekey_signature, it.one_time_prekeys.first(),
                if (lastResortKyber) it.kyber_last_resort else it.one_time_kyber_prekeys.first(), it.protocol_version,
            )
        }

        /**
         * The receiver's decryptFrom looks up the session by the sender's device id, so open must
         * be told who sent the envelope.
         */
        fun send(to: Side, text: String) = protocol.encryptTo(to.deviceId, text.toByteArray())
        fun open(from: Side, envelope: String) = String(protocol.decryptFrom(from.deviceId, envelope))
    }

    /**
     * The order matters: a sends before b replies, because b holds a session only after it has
     * opened a's first message.
     */
    private fun connected(a: Side, b: Side): Pair<Side, Side> {
        a.protocol.ensureSession(b.deviceId, b.bundle())
        assertEquals("hi", b.open(a, a.send(b, "hi")))
        return a to b
    }

    @Test fun aSessionCarriesMessagesBothWaysAndRefusesAChangedIdentity() {
        val (alice, bob) = connected(Side("alice"), Side("bob"))
        assertEquals("hello back", alice.open(bob, bob.send(alice, "hello back")))
        assertEquals("again", bob.open(alice, alice.send(bob, "again")))

        // Bob reinstalls: same device id, new identity.
        val reinstalled = Side("bob", install = "bob-reinstalled")
        // Alice already holds a session for "bob" under the old identity key. A bundle with a
        // different key for the same id is refused with an exception rather than replacing the
        // session silently.
        assertThrows(IdentityChangedException::class.java) { alice.protocol.ensureSession("bob", reinstalled.bundle()) }
        reinstalled.protocol.ensureSession("alice", alice.bundle())
        val fromNewBob = reinstalled.send(alice, "it's me")
        // Alice's store still pins the old identity, so even an envelope from the new install is
        // rejected until she accepts the change.
        assertThrows(UntrustedIdentityException::class.java) { alice.open(reinstalled, fromNewBob) }

        alice.protocol.acceptIdentityChange("bob")
        // The same envelope that failed above now opens, so the rejected attempt did not use it
        // up.
        assertEquals("it's me", alice.open(reinstalled, fromNewBob))
        assertEquals("welcome back", reinstalled.open(alice, alice.send(reinstalled, "welcome back")))
    }

    @Test fun aPreKeyMessageNamingAKeyNoLongerHeldIsAnUnknownKeyId() {
        // Alice and Carol got the same bundle, and Alice's first message used its one-time prekey up.
        val bob = Side("bob")
        val bundle = bob.bundle(lastResortKyber = true)
        val (alice, carol) = Side("alice") to Side("carol")
        listOf(alice, carol).forEach { it.protocol.ensureSession("bob", bundle) }
        assertEquals("hi", bob.open(alice, alice.send(bob, "hi")))
        // Carol's first message names the one-time prekey that Alice's message already used, and
        // Bob no longer holds that prekey.
        assertThrows(InvalidKeyIdException::class.java) { bob.open(carol, carol.send(bob, "hi")) }
        // A re-key drops the signed prekey that a session built on the older bundle names.
        val dave = Side("dave").also { it.protocol.ensureSession("bob", bob.bundle()) }
        // Dave's session was built on a bundle from before this call. After the re-key, his prekey
        // message names a signed prekey id that Bob has dropped.
        bob.protocol.migrateToPostQuantum()
        assertThrows(InvalidKeyIdException::class.java) { bob.open(dave, dave.send(bob, "hi")) }
    }

    @Test fun messagesEncryptedOnSeveralThreadsAtOnceAllOpen() {
        val (alice, bob) = connected(Side("alice"), Side("bob"))
        val pool = Executors.newFixedThreadPool(4)
        // The 40 tasks run on 4 threads, but get() is called in submission order, so sent[i] is
        // always the envelope for "m(i+1)", whichever thread produced it.
        val sent = (1..40).map { n -> pool.submit<String> { alice.send(bob, "m$n") } }.map { it.get() }
        pool.shutdown()
        // Every envelope opened in order must give back its text, so concurrent encryptTo calls
        // cannot leave the shared session state inconsistent.
        assertEquals((1..40).map { "m$it" }, sent.map { bob.open(alice, it) })
    }

    @Test fun anAttachmentDecryptsWithTheKeyItsManifestCarriesAndNotOnceTampered() {
        // The buffer is not a single repeated byte, so a dropped or reordered chunk would change
        // the decrypted output.
        val plain = ByteArray(70_000) { (it * 31).toByte() }
        val key = AttachmentCrypto.newKey()
        val iv = AttachmentCrypto.newIv()
        // encryptStream returns the number of plaintext bytes it consumed, which is checked to be
        // all 70,000.
        val blob = ByteArrayOutputStream().also { assertEquals(plain.size.toLong(), AttachmentCrypto.encryptStream(ByteArrayInputStream(plain), it, key, iv)) }.toByteArray()
        // The key and IV travel only as SignalCodec strings inside the manifest, next to the media
        // fields, so the payload round trip covers them as well.
        val manifest = AttachmentManifest(
            "att-1", "image/png", "cat.png", plain.size.toLong(), SignalCodec.encode(key), SignalCodec.encode(iv),
            width = 4, height = 3, viewOnce = true, viewDurationMs = 10_000,
        )
        val codec = PayloadCodec(AppModule.moshi())
        val payload = MessagePayload(kind = "image", attachment = manifest)
        // The payload is encoded and decoded through the app's Moshi codec, and equality on the
        // decoded copy shows that no manifest field is lost.
        val received = codec.decode(codec.encode(payload))
        assertEquals(payload, received)

        // Key and IV are decoded from the received manifest, not taken from the local variables,
        // so a wrong encoding would show up here.
        fun open(bytes: ByteArray, m: AttachmentManifest) = ByteArrayOutputStream().also {
            AttachmentCrypto.decryptStream(ByteArrayInputStream(bytes), it, SignalCodec.decode(m.keyB64), SignalCodec.decode(m.ivB64))
        }.toByteArray()
        assertArrayEquals(plain, open(blob, received.attachment!!))
        // Changing one ciphertext byte must make decryptStream throw rather than return altered
        // plaintext.
        val tampered = blob.copyOf().also { it[100] = (it[100] + 1).toByte() }
        assertThrows(IOException::class.java) { open(tampered, received.attachment!!) }
    }
}
