package uk.co.beltebex.cipher.messaging.p2p

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import uk.co.beltebex.cipher.core.AppConfig

/**
 * Builds the WebRTC plumbing needed to host P2P peer connections.
 */
@Singleton
class P2pConnectionFactory @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /** Singleton-scoped factory. Initialised lazily on first use. */
    val factory: PeerConnectionFactory by lazy {
        val init = PeerConnectionFactory.InitializationOptions
            .builder(context)
            .createInitializationOptions()
        // The library must be initialised before the builder can create a factory. The lazy block
        // makes both happen once, on first access.
        PeerConnectionFactory.initialize(init)
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /**
     * ICE servers built from the STUN list in AppConfig.
     */
    val iceServers: List<PeerConnection.IceServer> by lazy {
        // Each STUN entry in AppConfig becomes one ICE server. If the list is empty, no ICE
        // servers are configured.
        AppConfig.stunServers.map { PeerConnection.IceServer.builder(it).createIceServer() }
    }
}
