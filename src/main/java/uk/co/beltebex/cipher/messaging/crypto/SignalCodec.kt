package uk.co.beltebex.cipher.messaging.crypto

import android.util.Base64

/** Printable form of keys, records and ciphertexts: standard base64 without line breaks. */
object SignalCodec {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}
