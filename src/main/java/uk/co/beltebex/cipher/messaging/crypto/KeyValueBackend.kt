package uk.co.beltebex.cipher.messaging.crypto

import android.content.SharedPreferences

/** The string/int store behind [CipherSignalStore]. */
interface KeyValueBackend {
    fun contains(key: String): Boolean
    fun getString(key: String): String?
    fun getInt(key: String, default: Int): Int
    fun keys(): Set<String>

    /** Applies every change made in [block] at once. Reads inside the block see the old values. */
    fun edit(block: Editor.() -> Unit)

    interface Editor {
        fun putString(key: String, value: String)
        fun putInt(key: String, value: Int)
        fun putBoolean(key: String, value: Boolean)
        fun remove(key: String)
    }
}

/** [KeyValueBackend] on (encrypted) shared preferences; edits are committed before returning. */
class SharedPreferencesBackend(private val prefs: SharedPreferences) : KeyValueBackend {
    override fun contains(key: String) = prefs.contains(key)
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun getInt(key: String, default: Int) = prefs.getInt(key, default)
    override fun keys(): Set<String> = prefs.all.keys

    override fun edit(block: KeyValueBackend.Editor.() -> Unit) {
        val editor = prefs.edit()
        object : KeyValueBackend.Editor {
            override fun putString(key: String, value: String) { editor.putString(key, value) }
            override fun putInt(key: String, value: Int) { editor.putInt(key, value) }
            override fun putBoolean(key: String, value: Boolean) { editor.putBoolean(key, value) }
            override fun remove(key: String) { editor.remove(key) }
        }.block()
        editor.commit()
    }
}
