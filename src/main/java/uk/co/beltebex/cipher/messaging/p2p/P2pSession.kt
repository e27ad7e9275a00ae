/*
 * Runs one peer-to-peer WebRTC data-channel session with one peer device, from setup through
 * teardown. The initiator calls start, which builds the connection, the data channel and the
 * offer; the other side calls acceptOffer with that offer. Answers and ICE candidates then arrive
 * through onSignal, and candidates are held back until a remote description has been applied. Each
 * outgoing text or attachment frame is encrypted before it is sent, and incoming bytes are
 * decrypted and treated either as text or as frames that rebuild a file in the cache. Messages go
 * out through the messages flow and onPersist, and close tears everything down exactly once.
 */
package uk.co.beltebex.cipher.messaging.p2p

import android.content.Context
import android.util.Base64
import android.util.Log
import com.squareup.moshi.Moshi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import uk.co.beltebex.cipher.messaging.OutgoingAttachment
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager

/**
 * One 1:1 WebRTC data-channel session with a peer device.
 *
 * Signalling (offer/answer/ICE/bye) is handed out through [sendSignal]. Every
 * payload sent over the data channel is encrypted for the peer device with
 * [CipherProtocolManager]; attachments are streamed as JSON [P2pFrame]s
 * (begin, numbered chunks, end).
 */
class P2pSession(
    private val connectionFactory: P2pConnectionFactory,
    private val protocol: CipherProtocolManager,
    private val context: Context,
    moshi: Moshi,
    private val scope: CoroutineScope,
    val peerDeviceId: String,
    val peerAccountId: String,
    val conversationId: String,
    private val initiator: Boolean,
    private val sendSignal: (P2pSignal) -> Unit,
    private val onClosedCb: () -> Unit,
    private val onPersist: (P2pMessage) -> Unit,
) {
    /**
     * Set by createPeerConnection and cleared by close; onSignal drops every signal while this is
     * null.
     */
    private var peer: PeerConnection? = null
    /**
     * Written by WebRTC observer callbacks and by close, and read by the IO coroutine that streams
     * attachments, so it is volatile.
     */
    @Volatile private var channel: DataChannel? = null

    /**
     * Moves from CONNECTING to CONNECTED when the channel opens. It becomes UNREACHABLE on ICE
     * failure or timeout, FAILED when no peer connection can be built, and CLOSED in close.
     */
    private val _status = MutableStateFlow(P2pStatus.CONNECTING)
    val status: StateFlow<P2pStatus> = _status

    /**
     * Appended with update so that appends from callback threads and IO coroutines do not
     * overwrite each other; close empties it.
     */
    private val _messages = MutableStateFlow<List<P2pMessage>>(emptyList())
    val messages: StateFlow<List<P2pMessage>> = _messages

    /** ICE candidates that arrive before the remote description is set. */
    private val pendingIce = mutableListOf<IceCandidate>()
    /**
     * Once true, onSignal adds incoming candidates straight to the peer connection instead of
     * queueing them; it is read under the pendingIce lock.
     */
    @Volatile private var remoteReady = false

    /**
     * Serializes frames on send and parses them on receipt.
     */
    private val frameAdapter = moshi.adapter(P2pFrame::class.java)

    /** Inflight inbound attachment transfers keyed by transfer id. */
    private class IncomingTransfer(val begin: P2pFrame, val out: OutputStream, val file: File)
    /**
     * An entry is added on a begin frame and removed on end, on a failed chunk write, or in close.
     */
    private val transfers = ConcurrentHashMap<String, IncomingTransfer>()

    /** Temp directory for staged and received P2P media, under `context.cacheDir`. */
    private val p2pDir: File by lazy { File(context.cacheDir, "p2p").also { it.mkdirs() } }

    /**
     * Each local candidate is forwarded as soon as it is found, without waiting for gathering to
     * finish.
     */
    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            sendSignal(
                P2pSignal(
                    kind = P2pSignal.ICE, conversationId = conversationId,
                    sdpMid = candidate.sdpMid, sdpMLineIndex = candidate.sdpMLineIndex,
                    candidate = candidate.sdp,
                )
            )
        }

        // The channel may already be OPEN when it is handed over, and then no later state change
        // would report it, so the state is checked here too.
        override fun onDataChannel(dataChannel: DataChannel) {
            // The non-initiator receives the channel the initiator created.
            dataChannel.registerObserver(dcObserver(dataChannel))
            channel = dataChannel
            if (dataChannel.state() == DataChannel.State.OPEN) onChannelOpen()
        }

        // DISCONNECTED and CLOSED are only logged and leave the session open; FAILED ends it.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            when (newState) {
                PeerConnection.IceConnectionState.FAILED -> {
                    if (_status.value == P2pStatus.CONNECTING) _status.value = P2pStatus.UNREACHABLE
                    // No bye is sent, because the peer cannot be reached.
                    close(sendBye = false)
                }
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.CLOSED ->
                    Log.d(TAG, "ice $newState")
                else -> {}
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
    }

    /**
     * Unified Plan semantics are used. A null result from the factory makes start and acceptOffer
     * call failNow.
     */
    private fun createPeerConnection(): PeerConnection? {
        val config = PeerConnection.RTCConfiguration(connectionFactory.iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val pc = connectionFactory.factory.createPeerConnection(config, pcObserver)
        peer = pc
        return pc
    }

    /** Initiator path: create the data channel + offer, send it over the signal channel. */
    fun start() {
        // The non-initiator builds its connection in acceptOffer instead.
        if (!initiator) return
        val pc = createPeerConnection() ?: return failNow()
        // The channel is created before the offer so that the offer's SDP carries a data section
        // for it.
        val dc = pc.createDataChannel("cipher", DataChannel.Init())!!
        dc.registerObserver(dcObserver(dc))
        channel = dc
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                // The offer is signalled without waiting for the local description to finish
                // applying.
                pc.setLocalDescription(SimpleSdpObserver(), desc)
                sendSignal(P2pSignal(kind = P2pSignal.OFFER, conversationId = conversationId, sdp = desc.description))
            }
        }, MediaConstraints())
        // The session becomes UNREACHABLE if the channel is not open within CONNECT_TIMEOUT_MS.
        armTimeout()
    }

    /** Non-initiator path: apply the received offer, create + send the answer. */
    fun acceptOffer(offerSdp: String) {
        val pc = createPeerConnection() ?: return failNow()
        pc.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // The offer is applied at this point, so candidates queued before it are flushed
                // before the answer is made.
                markRemoteReady()
                pc.createAnswer(object : SimpleSdpObserver() {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        pc.setLocalDescription(SimpleSdpObserver(), desc)
                        sendSignal(P2pSignal(kind = P2pSignal.ANSWER, conversationId = conversationId, sdp = desc.description))
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
        armTimeout()
    }

    /** Apply a signalling message received from the peer. */
    fun onSignal(signal: P2pSignal) {
        // Signals that arrive before a peer connection exists are dropped, and kinds other than
        // answer and ICE are ignored here.
        val pc = peer ?: return
        when (signal.kind) {
            P2pSignal.ANSWER -> pc.setRemoteDescription(object : SimpleSdpObserver() {
                override fun onSetSuccess() { markRemoteReady() }
            }, SessionDescription(SessionDescription.Type.ANSWER, signal.sdp))
            P2pSignal.ICE -> {
                // A missing line index becomes 0.
                val candidate = IceCandidate(signal.sdpMid, signal.sdpMLineIndex ?: 0, signal.candidate)
                synchronized(pendingIce) { if (remoteReady) pc.addIceCandidate(candidate) else pendingIce.add(candidate) }
            }
        }
    }

    // ------- outgoing payloads -------

    fun sendText(text: String) {
        // Text is dropped silently with no channel. The send result is not checked, so the local
        // echo is always added.
        val ch = channel ?: return
        // The ciphertext envelope is sent as a binary buffer of its string bytes.
        val envelope = protocol.encryptP2p(peerDeviceId, text.toByteArray())
        ch.send(DataChannel.Buffer(ByteBuffer.wrap(envelope.toByteArray()), false))
        addMessage(text, mine = true)
    }

    fun sendAttachment(att: OutgoingAttachment) {
        if (channel == null) return
        // Staging and streaming run on the IO dispatcher so file reads stay off the caller's
        // thread.
        scope.launch(Dispatchers.IO) {
            val transferId = UUID.randomUUID().toString()
            // Stage the source into our own cache first so we stream from a real file.
            val src = runCatching {
                // The staged copy is named after the random transfer id.
                val tmp = File(p2pDir, "send_$transferId")
                context.contentResolver.openInputStream(att.source)?.use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                } ?: return@runCatching null
                tmp
            }.getOrNull() ?: return@launch

            // Local echo for instant display.
            addAttachmentMessage(att.kind, att.mime, att.fileName, tmp = src.absolutePath, w = att.width, h = att.height, mine = true)

            // A frame the channel did not take stops the transfer before its end frame, so the peer
            // never stores a file with a gap.
            var sent = sendFrame(P2pFrame(p2p = "begin", id = transferId, kind = att.kind, mime = att.mime, name = att.fileName, size = att.size, w = att.width, h = att.height))
            // Numbered from 0, one per chunk frame.
            var seq = 0
            src.inputStream().use { input ->
                val buf = ByteArray(CHUNK_BYTES)
                // Stops when a frame is refused, the coroutine is cancelled, or the session is
                // closed.
                while (sent && isActive && _status.value != P2pStatus.CLOSED) {
                    val n = input.read(buf)
                    // A read returns -1 at end of file.
                    if (n <= 0) break
                    awaitBufferDrain()
                    // A short final read is trimmed. A 40,000-byte file sends chunks of 16384,
                    // 16384 and 7232 bytes with seq 0, 1 and 2.
                    val data = if (n == buf.size) buf else buf.copyOf(n)
                    // A full 16 KiB chunk becomes 21,848 Base64 characters before encryption.
                    sent = sendFrame(P2pFrame(p2p = "chunk", id = transferId, seq = seq++, data = Base64.encodeToString(data, Base64.NO_WRAP)))
                }
            }
            // The end frame is sent only if every earlier frame was taken.
            if (sent) sendFrame(P2pFrame(p2p = "end", id = transferId))
        }
    }

    /** True when the channel took the frame. */
    private fun sendFrame(frame: P2pFrame): Boolean {
        // Returns false with no channel, and returns false if the send throws; otherwise it
        // returns the result of DataChannel.send.
        val ch = channel ?: return false
        val json = frameAdapter.toJson(frame)
        val envelope = protocol.encryptP2p(peerDeviceId, json.toByteArray())
        return runCatching {
            ch.send(DataChannel.Buffer(ByteBuffer.wrap(envelope.toByteArray()), false))
        }.getOrDefault(false)
    }

    /** Backpressure: never let the SCTP send buffer balloon. */
    private suspend fun awaitBufferDrain() {
        // Polls every 15 ms until at most MAX_BUFFERED_BYTES are queued. A missing channel counts
        // as 0 and returns at once, and closing the session also ends the wait.
        while (_status.value != P2pStatus.CLOSED) {
            val buffered = channel?.bufferedAmount() ?: 0L
            if (buffered <= MAX_BUFFERED_BYTES) return
            delay(15)
        }
    }

    // ------- incoming payloads -------

    private fun dcObserver(dc: DataChannel) = object : DataChannel.Observer {
        override fun onStateChange() {
            if (dc.state() == DataChannel.State.OPEN) onChannelOpen()
        }
        override fun onMessage(buffer: DataChannel.Buffer) {
            // Copies the remaining bytes into a fresh array before handing them on.
            val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
            onChannelData(bytes)
        }
        override fun onBufferedAmountChange(previousAmount: Long) {}
    }

    private fun onChannelOpen() {
        // Only a connecting session moves to CONNECTED, so a channel that opens after timeout or
        // close does not revive it.
        if (_status.value == P2pStatus.CONNECTING) _status.value = P2pStatus.CONNECTED
    }

    private fun onChannelData(bytes: ByteArray) {
        // The envelope is read as a string using the platform default charset.
        val envelope = String(bytes)
        // A payload that fails to decrypt is dropped with no message.
        val plain = runCatching { String(protocol.decryptP2p(peerDeviceId, envelope)) }.getOrNull() ?: return
        // Control frames are JSON (start with '{' and carry "p2p"); plain utf8 is text.
        if (plain.startsWith("{") && plain.contains("\"p2p\"")) {
            // Malformed frame JSON is dropped.
            val frame = runCatching { frameAdapter.fromJson(plain) }.getOrNull() ?: return
            handleFrame(frame)
        } else {
            addMessage(plain, mine = false)
        }
    }

    private fun handleFrame(f: P2pFrame) {
        when (f.p2p) {
            "begin" -> runCatching {
                // The file name is built from the peer-supplied id.
                val tmp = File(p2pDir, "recv_${f.id}")
                // Keeps the file directly inside p2pDir. An id of "a/b" resolves to a parent of
                // p2p/recv_a, so the frame is dropped; the return exits handleFrame.
                if (tmp.canonicalFile.parentFile != p2pDir.canonicalFile) return
                transfers[f.id] = IncomingTransfer(f, tmp.outputStream().buffered(), tmp)
            }
            "chunk" -> {
                // Chunks for unknown or dropped ids are ignored. Seq is not checked, and bytes are
                // appended in arrival order.
                val t = transfers[f.id] ?: return
                // A failed write drops the transfer, so its end frame posts no partial file.
                runCatching { t.out.write(Base64.decode(f.data ?: return, Base64.NO_WRAP)) }
                    .onFailure { transfers.remove(f.id); runCatching { t.out.close() }; t.file.delete() }
            }
            "end" -> {
                // Removing the entry first means a repeated end frame is ignored.
                val t = transfers.remove(f.id) ?: return
                // A failure to flush or close is ignored, and the message is still posted.
                runCatching { t.out.flush(); t.out.close() }
                addAttachmentMessage(
                    kind = t.begin.kind ?: "file", mime = t.begin.mime, fileName = t.begin.name,
                    tmp = t.file.absolutePath, w = t.begin.w, h = t.begin.h, mine = false,
                )
            }
        }
    }

    // ------- helpers -------

    private fun markRemoteReady() {
        // Set before the lock is taken, so a candidate that arrives now goes straight to the peer
        // instead of into the queue.
        remoteReady = true
        synchronized(pendingIce) {
            // The queue is drained in arrival order and then emptied, so no candidate is added
            // twice.
            pendingIce.forEach { peer?.addIceCandidate(it) }
            pendingIce.clear()
        }
    }

    /** Append to the in-memory list and pass the message to [onPersist]. */
    private fun addMessage(text: String, mine: Boolean) {
        // Each message gets a random id and a timestamp from the local clock.
        val msg = P2pMessage(UUID.randomUUID().toString(), text, mine, System.currentTimeMillis())
        _messages.update { it + msg }
        onPersist(msg)
    }

    private fun addAttachmentMessage(
        kind: String?, mime: String?, fileName: String?, tmp: String, w: Int?, h: Int?, mine: Boolean,
    ) {
        // Preview text is "Photo" for images and "Video" for videos; otherwise it is the file
        // name, or "File" if there is none.
        val preview = when (kind) { "image" -> "Photo"; "video" -> "Video"; else -> fileName ?: "File" }
        val msg = P2pMessage(
            UUID.randomUUID().toString(), preview, mine, System.currentTimeMillis(),
            kind = kind ?: "file", mime = mime, fileName = fileName, localPath = tmp,
            width = w, height = h,
        )
        _messages.update { it + msg }
        onPersist(msg)
    }

    private fun armTimeout() {
        // Runs on the session scope and fires once, 25 seconds after start or acceptOffer.
        scope.launch {
            delay(CONNECT_TIMEOUT_MS)
            // Has no effect once the session has left CONNECTING.
            if (_status.value == P2pStatus.CONNECTING) {
                _status.value = P2pStatus.UNREACHABLE
                close(sendBye = false)
            }
        }
    }

    private fun failNow() {
        // Nothing has been created yet, so only the status and the callback are needed; close is
        // not called, and the status stays FAILED.
        _status.value = P2pStatus.FAILED
        onClosedCb()
    }

    /** Tear down and notify [onClosedCb]. */
    fun close(sendBye: Boolean = true) {
        // A second call returns here, so teardown and onClosedCb run once.
        if (_status.value == P2pStatus.CLOSED) return
        // A failure to send the bye is ignored, and teardown still runs.
        if (sendBye) runCatching { sendSignal(P2pSignal(kind = "bye", conversationId = conversationId)) }
        // Set before teardown so that the attachment loop and awaitBufferDrain stop.
        _status.value = P2pStatus.CLOSED
        // Partly received inbound files are closed and deleted.
        transfers.values.forEach { runCatching { it.out.close() }; runCatching { it.file.delete() } }
        transfers.clear()
        // The in-memory history is cleared; persisted copies are left to onPersist's receiver.
        _messages.value = emptyList()
        runCatching { channel?.dispose() }
        runCatching { peer?.dispose() }
        // Cleared after disposal so later sends find no channel and onSignal ignores signals.
        channel = null; peer = null
        onClosedCb()
    }

    private companion object {
        const val TAG = "P2pSession"
        /** Raw bytes read per chunk frame. */
        const val CHUNK_BYTES = 16 * 1024
        /** Pause writing once the channel buffer holds this much un-sent data. */
        const val MAX_BUFFERED_BYTES = 8L * 1024 * 1024
        /**
         * Milliseconds that armTimeout waits for the channel to open.
         */
        const val CONNECT_TIMEOUT_MS = 25_000L
    }

    /** Hilt-injected factory for sessions. */
    class Factory @Inject constructor(
        private val connectionFactory: P2pConnectionFactory,
        private val protocol: CipherProtocolManager,
        @ApplicationContext private val context: Context,
        private val moshi: Moshi,
    ) {
        /**
         * Injected dependencies are shared by every session, and each call supplies the
         * per-session peer, conversation and callbacks.
         */
        fun create(
            scope: CoroutineScope,
            peerDeviceId: String,
            peerAccountId: String,
            conversationId: String,
            initiator: Boolean,
            sendSignal: (P2pSignal) -> Unit,
            onClosed: () -> Unit,
            onPersist: (P2pMessage) -> Unit,
        ): P2pSession = P2pSession(
            connectionFactory, protocol, context, moshi, scope, peerDeviceId, peerAccountId,
            conversationId, initiator, sendSignal, onClosed, onPersist,
        )
    }
}
