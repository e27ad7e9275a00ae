package uk.co.beltebex.cipher.ui.messaging

/** A labelled mute-duration option. */
data class MutePreset(val label: String, val kind: MuteKind)
