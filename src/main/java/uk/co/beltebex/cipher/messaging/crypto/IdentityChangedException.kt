package uk.co.beltebex.cipher.messaging.crypto

/** The peer device's identity key differs from the one pinned for it; see the safety numbers. */
class IdentityChangedException(val peerDeviceId: String) :
    Exception("identity key changed for device $peerDeviceId")
