/*
 * Stand-in for the LiveKit Android SDK's audio routing handler: it offers the speaker and the
 * earpiece and records which one was chosen, as there is no audio here to route.
 */
package io.livekit.android.audio

import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler {
    val availableAudioDevices: List<AudioDevice> = listOf(device<AudioDevice.Earpiece>(), device<AudioDevice.Speakerphone>())

    var selectedAudioDevice: AudioDevice? = availableAudioDevices.first()
        private set

    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
    }

    private companion object {
        // audioswitch keeps these constructors Kotlin-internal (its own AudioSwitch makes the
        // devices); on the JVM they are public, so they are reached through Java reflection.
        inline fun <reified T : AudioDevice> device(): T = T::class.java.getConstructor().newInstance()
    }
}
