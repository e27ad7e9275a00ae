package uk.co.beltebex.cipher.ui.messaging

/** Preset mute durations. */
enum class MuteKind { HOUR, THREE_HOURS, END_OF_DAY, FOREVER }
