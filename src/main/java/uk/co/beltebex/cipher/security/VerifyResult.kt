package uk.co.beltebex.cipher.security

/** Outcome of checking a candidate credential against one role. */
sealed interface VerifyResult {
    /** The primary credential matched. */
    data object PrimarySuccess : VerifyResult

    /** The duress credential matched; carries the wipe [wipeScope] and [depth]. */
    data class DuressSuccess(val wipeScope: LockScope, val depth: WipeDepth) : VerifyResult

    /**
     * attemptsLeft is how many more tries remain before lockout.
     */
    data class Failure(val attemptsLeft: Int) : VerifyResult

    /**
     * secondsRemaining is the wait before another attempt is accepted.
     */
    data class LockedOut(val secondsRemaining: Long) : VerifyResult
}
