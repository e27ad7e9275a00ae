package uk.co.beltebex.cipher.auth

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * App-wide pipe for "the session can no longer be refreshed" events, so the
 * sign-out handling can run even when no screen triggered the failing request.
 */
@Singleton
class SessionEvents @Inject constructor() {
    /**
     * A one-slot buffer that drops the oldest event makes tryEmit always succeed without
     * suspending. Without replay, the event is lost if nobody is collecting.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val signedOut: SharedFlow<Unit> = _signedOut
    fun notifySignedOut() { _signedOut.tryEmit(Unit) }
}
