package uk.co.beltebex.cipher.messaging.call

import io.livekit.android.room.Room

/**
 * Enables or disables the local microphone track.
 * Failures are swallowed.
 */
internal suspend fun setMicrophoneEnabledSafely(room: Room, enabled: Boolean) {
    // Callers cannot tell whether the microphone state actually changed.
    runCatching { room.localParticipant.setMicrophoneEnabled(enabled) }
}
