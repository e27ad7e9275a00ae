package uk.co.beltebex.cipher.messaging.call

import io.livekit.android.room.Room

/**
 * Enables or disables the local camera track.
 * Failures are swallowed.
 */
internal suspend fun setCameraEnabledSafely(room: Room, enabled: Boolean) {
    // Callers cannot tell whether the camera state actually changed.
    runCatching { room.localParticipant.setCameraEnabled(enabled) }
}
