package uk.co.beltebex.cipher.ui.messaging

/**
 * Adding a constant breaks exhaustive when expressions over this enum until handled.
 */
internal enum class HandOverMode {
    STEP_DOWN,
    LEAVE,
}
