package uk.co.beltebex.cipher.security

/** Which lock a given piece of data belongs to. */
sealed interface LockScope {
    /** The whole app. */
    data object App : LockScope

    /** A single chat. */
    data class Conversation(val id: String) : LockScope

    /** Internal data, outside the app and chat scopes. */
    data object Internal : LockScope
}
