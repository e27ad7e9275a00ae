/*
 * Keeps one P2pSession per peer device and routes every frame from the signaling client's inbound
 * flow. Sync frames trigger a conversation sync, device-change frames invalidate cached devices,
 * and P2P signals are decrypted and sent to the matching session. Signals with no session either
 * surface as an incoming offer or wait in a per-device queue until a responder session replays
 * them. Session messages are written to the message DAO, and a background loop deletes expired P2P
 * media and rows.
 */
package uk.co.beltebex.cipher.messaging.p2p

import android.util.Log
import com.squareup.moshi.Moshi
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.local.MessageDao
import uk.co.beltebex.cipher.data.local.MessageEntity
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager

/**
 * Orchestrates P2P transfer: per-peer [P2pSession]s, ROUTES the signaling
 * channel's inbound frames (sync triggers, device changes, and
 * pairwise-encrypted P2pSignal payloads), and surfaces incoming offers.
 * Signaling is an ephemeral connection — connect on foreground, drop on
 * background.
 */
@Singleton
class P2pManager @Inject constructor(
    private val signaling: P2pSignalingClient,
    private val protocol: CipherProtocolManager,
    private val messaging: MessagingManager,
    private val api: CipherApi,
    private val tokenStore: TokenStore,
    private val sessionFactory: P2pSession.Factory,
    private val messageDao: MessageDao,
    moshi: Moshi,
) {
    /**
     * The same adapter decodes decrypted payloads in route and encodes outgoing signals in relay,
     * so both directions share one JSON shape.
     */
    private val signalAdapter = moshi.adapter(P2pSignal::class.java)
    /**
     * SupervisorJob keeps a failing child, such as a session task, from cancelling the frame
     * collector or the reaper loop. Sessions share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds at most one session per peer device. The entry is removed through the session's
     * onClosed callback.
     */
    private val sessions = ConcurrentHashMap<String, P2pSession>() // peerDeviceId
    /**
     * Signals that arrive for a device with no session and are not offers. Only openResponder
     * drains this queue.
     */
    private val pendingInbound = ConcurrentHashMap<String, MutableList<P2pSignal>>()

    /**
     * Holds at most one pending offer. A newer offer replaces an unanswered one.
     */
    private val _incoming = MutableStateFlow<IncomingP2p?>(null)
    val incoming: StateFlow<IncomingP2p?> = _incoming

    init {
        scope.launch {
            // Each frame is wrapped separately, so a decrypt or parse failure is logged and
            // collection continues.
            signaling.inbound.collect { frame ->
                runCatching { route(frame) }.onFailure { Log.w(TAG, "route failed", it) }
            }
        }
        // Ephemeral-media TTL reaper, sweeping every REAP_TICK_MS.
        scope.launch {
            // The first sweep runs at once, then one runs every REAP_TICK_MS. Failures are
            // swallowed so the loop keeps running.
            while (isActive) {
                runCatching { reapExpiredP2p() }
                delay(REAP_TICK_MS)
            }
        }
    }

    fun onForeground() {
        protocol.ensureIdentity()
        signaling.connect()
        // Runs an extra sweep on returning to the foreground instead of waiting for the next tick.
        scope.launch { runCatching { reapExpiredP2p() } }
    }

    fun onBackground() {
        signaling.disconnect()
    }

    /** Initiate P2P with an online peer of an account. Throws if unreachable. */
    suspend fun startOutgoing(conversationId: String, peerAccountId: String): P2pSession {
        // Uses the first device reported online. The peer's other online devices are ignored.
        val online = api.presence(peerAccountId).devices.firstOrNull { it.online }
        val peerDeviceId = online?.device_id ?: throw P2pUnreachableException()
        // Returns an existing session for that device even if it was opened for a different
        // conversation.
        sessions[peerDeviceId]?.let { return it }
        // The prekey comes from the device list.
        val prekey = api.userDevices(peerAccountId).devices
            .firstOrNull { it.device_id == peerDeviceId }
            ?: throw P2pUnreachableException()
        // Sets up pairwise encryption before start, because start sends signals through relay,
        // which encrypts them for this device.
        protocol.ensureP2pSession(peerDeviceId, prekey)
        val session = newSession(peerDeviceId, peerAccountId, conversationId, initiator = true)
        session.start()
        return session
    }

    /** Accept the current incoming offer. */
    fun acceptIncoming(incoming: IncomingP2p): P2pSession {
        // Cleared before the reuse check, so the offer is dismissed even when a session already
        // exists.
        _incoming.value = null
        sessions[incoming.peerDeviceId]?.let { return it }
        return openResponder(incoming.peerDeviceId, incoming.peerAccountId, incoming.conversationId, incoming.offerSdp)
    }

    private fun openResponder(
        peerDeviceId: String,
        peerAccountId: String,
        conversationId: String,
        offerSdp: String,
    ): P2pSession {
        sessions[peerDeviceId]?.let { return it }
        val session = newSession(peerDeviceId, peerAccountId, conversationId, initiator = false)
        session.acceptOffer(offerSdp)
        // Queued signals are replayed in arrival order after acceptOffer. Removing them under the
        // same lock as route's else branch means no signal is queued after the drain.
        synchronized(pendingInbound) { pendingInbound.remove(peerDeviceId) }?.forEach { session.onSignal(it) }
        return session
    }

    fun clearIncoming() {
        _incoming.value = null
    }

    private fun newSession(
        peerDeviceId: String,
        peerAccountId: String,
        conversationId: String,
        initiator: Boolean,
    ): P2pSession {
        // sendSignal encrypts through relay, onClosed unregisters the session, and onPersist
        // stores each message under this conversation.
        val session = sessionFactory.create(
            scope = scope,
            peerDeviceId = peerDeviceId,
            peerAccountId = peerAccountId,
            conversationId = conversationId,
            initiator = initiator,
            sendSignal = { signal -> relay(peerDeviceId, signal) },
            onClosed = { sessions.remove(peerDeviceId) },
            onPersist = { msg -> persistP2p(conversationId, peerAccountId, peerDeviceId, msg) },
        )
        // From here on, route hands signals for this device straight to the session.
        sessions[peerDeviceId] = session
        return session
    }

    private fun persistP2p(
        conversationId: String,
        peerAccountId: String,
        peerDeviceId: String,
        msg: P2pMessage,
    ) {
        // P2P rows use seq 0 and the message's receivedAt as createdAt. If the token store has no
        // account id, the sender of our own messages is empty.
        val entity = MessageEntity(
            messageId = msg.id,
            conversationId = conversationId,
            senderAccountId = if (msg.mine) tokenStore.accountId.orEmpty() else peerAccountId,
            text = msg.text,
            seq = 0,
            mine = msg.mine,
            createdAt = msg.receivedAt,
            kind = msg.kind,
            mime = msg.mime,
            fileName = msg.fileName,
            width = msg.width,
            height = msg.height,
            localPath = msg.localPath,
            p2p = true,
            peerDeviceId = peerDeviceId,
        )
        // The write happens asynchronously and failures are dropped, so this returns before the
        // row is stored.
        scope.launch {
            runCatching {
                messageDao.upsert(listOf(entity))
            }
        }
    }

    /** Deletes expired P2P media files and reaps viewed P2P rows older than the TTL. */
    private suspend fun reapExpiredP2p() {
        // The cutoff is 30 minutes before now. For example, now = 10,000,000 gives a cutoff of
        // 8,200,000, and both DAO calls use that value.
        val now = System.currentTimeMillis()
        val expired = runCatching { messageDao.expiredP2p(now - P2P_TTL_AFTER_VIEW_MS) }
            .getOrDefault(emptyList())
        // If the query failed or found nothing, rows are not reaped.
        if (expired.isEmpty()) return
        // Files are deleted before rows are reaped, while their paths are still known. Individual
        // delete failures are ignored.
        expired.forEach { m -> m.localPath?.let { runCatching { File(it).delete() } } }
        runCatching { messageDao.reapViewedP2p(now - P2P_TTL_AFTER_VIEW_MS) }
    }

    /** Route one signaling frame. */
    internal fun route(frame: WsInbound) {
        when (frame.type) {
            WsType.SYNC -> {
                val conv = frame.conversation_id ?: return
                // Sync runs in its own coroutine so the collector is not blocked.
                scope.launch { runCatching { messaging.sync(conv) } }
            }
            WsType.DEVICE_CHANGED -> messaging.invalidateAllDevices()
            WsType.P2P_SIGNAL -> {
                val from = frame.from_device ?: return
                val inner = frame.payload ?: return
                // A decryption failure throws here and is logged by the collector.
                val bytes = protocol.decryptP2p(from, inner)
                val signal = signalAdapter.fromJson(String(bytes, Charsets.UTF_8)) ?: return
                val session = sessions[from]
                when {
                    // A bye closes the session without sending a bye back and discards any queued
                    // signals, even when no session exists.
                    signal.kind == "bye" -> {
                        session?.close(sendBye = false)
                        pendingInbound.remove(from)
                    }
                    // An existing session receives every non-bye signal, including a repeated
                    // offer.
                    session != null -> session.onSignal(signal)
                    signal.kind == P2pSignal.OFFER && signal.sdp != null -> {
                        // A missing sender account becomes an empty string.
                        val peerAccount = frame.from_account.orEmpty()
                        _incoming.value = IncomingP2p(from, peerAccount, signal.conversationId, signal.sdp)
                    }
                    // Under the lock the responder's replay takes, a session registered meanwhile
                    // gets the signal itself instead of a queue nobody reads again.
                    else -> synchronized(pendingInbound) {
                        sessions[from]?.onSignal(signal) ?: pendingInbound.getOrPut(from) { mutableListOf() }.add(signal)
                    }
                }
            }
        }
    }

    private fun relay(peerDeviceId: String, signal: P2pSignal) {
        // Mirrors route's decoding: JSON to UTF-8 bytes, encrypted for this one device.
        val plain = signalAdapter.toJson(signal).toByteArray(Charsets.UTF_8)
        signaling.send(peerDeviceId, WsType.P2P_SIGNAL, protocol.encryptP2p(peerDeviceId, plain))
    }

    private companion object {
        const val TAG = "P2pManager"
        /**
         * One minute between reaper sweeps.
         */
        const val REAP_TICK_MS = 60_000L
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, or 30 minutes.
         */
        const val P2P_TTL_AFTER_VIEW_MS = 30 * 60 * 1000L
    }
}
