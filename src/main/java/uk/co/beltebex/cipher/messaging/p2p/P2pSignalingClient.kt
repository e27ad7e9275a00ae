package uk.co.beltebex.cipher.messaging.p2p

import android.util.Log

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.core.AppConfig

/**
 * Client of the backend's signalling WebSocket, used to relay offer/answer/ICE for a direct
 * messaging data channel. The access token is passed as the `token` query parameter. [inbound] is a
 * hot stream of parsed server messages.
 */
@Singleton
class P2pSignalingClient
@Inject
constructor(
    @Named("plain") private val client: OkHttpClient,
    private val tokenStore: TokenStore,
    private val moshi: Moshi,
) {
    private val inboundAdapter: JsonAdapter<WsInbound> = moshi.adapter(WsInbound::class.java)
    private val outAdapter: JsonAdapter<WsSignalOut> = moshi.adapter(WsSignalOut::class.java)

    // With the spare buffer, tryEmit from the OkHttp thread never suspends. When the buffer is
    // full, or nobody is collecting, the frame is lost.
    private val _inbound =
        MutableSharedFlow<WsInbound>(extraBufferCapacity = 64)
    val inbound: SharedFlow<WsInbound> = _inbound

    private var socket: WebSocket? = null

    /** True while a connection is wanted: the socket auto-reconnects only while set. */
    private var wantConnected: Boolean = false

    /**
     * Open the WebSocket (idempotent). No-op if already connected or if there is no access token.
     * The socket auto-reconnects (via [reconnectIfWanted]) only while [wantConnected]; [disconnect]
     * turns this off.
     */
    @Synchronized
    fun connect() {
        // This is set before the early returns so a live socket keeps reconnecting.
        wantConnected = true
        if (socket != null) return
        val token = tokenStore.accessToken ?: return
        // The token is appended to the query string as is.
        val req = Request.Builder().url("${AppConfig.webSocketUrl}?token=$token").build()
        socket = client.newWebSocket(req, listener)
    }

    /**
     * Close the WebSocket and stop auto-reconnect. [wantConnected] is cleared first so the close
     * callback can't schedule a revive.
     */
    @Synchronized
    fun disconnect() {
        wantConnected = false
        // Code 1000 is the WebSocket normal closure.
        socket?.close(1000, "foreground stop")
        // Once cleared here, the later onClosed for this socket fails the identity check in
        // reconnectIfWanted.
        socket = null
    }

    /**
     * Send one signalling frame of [type] with [payload] to [toDevice]. Dropped if the socket isn't
     * open.
     */
    @Synchronized
    fun send(
        toDevice: String,
        type: String,
        payload: String?,
    ) {
        // Nothing is queued, so frames sent while disconnected are lost.
        val s = socket ?: return
        s.send(outAdapter.toJson(WsSignalOut(type, toDevice, payload)))
    }

    private companion object {
        const val TAG = "P2pSignaling"
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) {
            // Frames that fail to parse, or parse to null, are ignored.
            runCatching { inboundAdapter.fromJson(text) }
                .getOrNull()
                ?.let { _inbound.tryEmit(it) }
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            Log.w(TAG, "signalling socket failure: ${t.message}")
            reconnectIfWanted(webSocket)
        }

        override fun onClosed(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            reconnectIfWanted(webSocket)
        }
    }

    /** Drop the [dead] socket and, only if [wantConnected], open a fresh one. */
    @Synchronized
    private fun reconnectIfWanted(dead: WebSocket) {
        // The identity check keeps a late callback from an old socket from clearing a newer one.
        if (socket === dead) socket = null
        // @Synchronized is reentrant, so calling connect while holding the lock is allowed.
        // Without a token nothing reconnects.
        if (wantConnected) connect()
    }
}
