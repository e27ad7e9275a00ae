package uk.co.beltebex.cipher.messaging.call

/** Where a call is: ringing either way, joining the room, in the room, or over. */
enum class CallStage { RINGING_OUT, RINGING_IN, CONNECTING, ACTIVE, ENDED }
