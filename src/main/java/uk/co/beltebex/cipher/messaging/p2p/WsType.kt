package uk.co.beltebex.cipher.messaging.p2p

/** `type` discriminators on WS frames. */
internal object WsType {
  /**
   * These literals go on the wire, so renaming one changes the protocol.
   */
  const val P2P_SIGNAL = "p2p-signal"
  const val P2P_BYE = "p2p-bye"

  const val SYNC = "sync"
  const val DEVICE_CHANGED = "device-changed"
}
