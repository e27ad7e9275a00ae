/*
 * Stand-in for the LiveKit Android SDK's end-to-end encryption options: the shared frame key is
 * only held, since the stand-in sends no media frames to encrypt.
 */
package io.livekit.android.e2ee

interface KeyProvider {
    fun setSharedKey(key: String, keyIndex: Int? = 0): Boolean
}

/** Holds the shared key per index. */
class BaseKeyProvider : KeyProvider {
    val sharedKeys = mutableMapOf<Int, String>()

    override fun setSharedKey(key: String, keyIndex: Int?): Boolean {
        sharedKeys[keyIndex ?: 0] = key
        return true
    }
}

class E2EEOptions(var keyProvider: KeyProvider = BaseKeyProvider())
