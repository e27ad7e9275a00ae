package uk.co.beltebex.cipher.messaging.p2p

/** Thrown when a peer can't be reached over P2P. */
class P2pUnreachableException : Exception("peer unreachable for P2P")
