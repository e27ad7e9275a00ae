package uk.co.beltebex.cipher.messaging.crypto

/** The peer device published no Kyber prekey, so no post-quantum (PQXDH) session can be built. */
class PostQuantumUnsupportedException(val peerDeviceId: String) :
    Exception("device $peerDeviceId has no post-quantum prekey")
