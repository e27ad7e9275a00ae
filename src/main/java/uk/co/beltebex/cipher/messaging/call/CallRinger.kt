/*
 * Plays the device's default ringtone in a loop and starts a repeating vibration, keeping the
 * playing Ringtone as its only state. start does nothing while a ringtone is held. stop ends both
 * the sound and the vibration and clears the ringtone, so the next start rings again. As a
 * singleton, all callers share this one state.
 */
package uk.co.beltebex.cipher.messaging.call

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Rings and vibrates for an incoming call until [stop]. */
@Singleton
class CallRinger @Inject constructor(@ApplicationContext private val context: Context) {
    private var ringtone: Ringtone? = null

    fun start() {
        // A second start while ringing neither restarts the sound nor stacks another vibration.
        if (ringtone != null) return
        // If no ringtone can be obtained, the field stays null; vibration below still starts.
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                isLooping = true
                play()
            }
        // The waveform alternates off and on: 0 ms off, 800 ms on, 800 ms off. Repeat index 0
        // loops it from the start until cancel.
        context.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
        // Cancelling runs even when no ringtone was held, so stop also ends a vibration that
        // started without a ringtone.
        context.getSystemService(Vibrator::class.java)?.cancel()
    }
}
