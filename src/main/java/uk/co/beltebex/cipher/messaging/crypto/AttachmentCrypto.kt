package uk.co.beltebex.cipher.messaging.crypto

import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Per-file attachment encryption: AES-256-GCM with a fresh key and iv for every file. */
object AttachmentCrypto {
    private val random = SecureRandom()

    fun newKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    fun newIv(): ByteArray = ByteArray(12).also(random::nextBytes)

    /** Encrypts [input] into [output]; returns the plaintext size, which the manifest carries. */
    fun encryptStream(input: InputStream, output: OutputStream, key: ByteArray, iv: ByteArray): Long {
        val out = CipherOutputStream(output, cipher(Cipher.ENCRYPT_MODE, key, iv))
        val size = input.copyTo(out)
        out.close()
        return size
    }

    /** Decrypts [input] into [output]; a wrong key or tampered blob fails the GCM tag check. */
    fun decryptStream(input: InputStream, output: OutputStream, key: ByteArray, iv: ByteArray) {
        CipherInputStream(input, cipher(Cipher.DECRYPT_MODE, key, iv)).use { it.copyTo(output) }
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding")
        .apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
}
