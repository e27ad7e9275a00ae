package uk.co.beltebex.cipher.security

/**
 * How much is removed when a wipe runs. All outcomes remove the messages
 * themselves ("the wipe is the messages").
 */
enum class WipeDepth {
    /**
     * Remove the messages from this device. On an account-wide wipe it also
     * clears this account's friends.
     */
    LOCAL,

    /**
     * Remove the messages from this device AND ask the server to purge
     * *your* messages for the targeted scope. On an account-wide wipe it also
     * clears this account's friends — never another account's.
     */
    LOCAL_AND_SERVER,

    /**
     * Soft wipe: hide the messages so they are immediately unreadable, keeping
     * them in the database so they can be restored. Nothing is removed from the
     * server and nothing is hard-deleted – call [WipeController.restore] to undo.
     */
    SOFT_RECOVERABLE,
}
