/*
 * Stand-in for the LiveKit Android SDK's Room. connect() opens a WebSocket to the stand-in
 * server's room endpoint ({url}/rtc?access_token={token}); the server names who is in the room on
 * entry (`joined`) and who joins and leaves after (`participant_joined` / `participant_left`),
 * which become [remoteParticipants] and room events. Each side's camera going on or off travels as
 * a `camera` frame and becomes the remote participant's video track. No media is carried.
 */
package io.livekit.android.room

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Room internal constructor(val options: RoomOptions) {
    // Socket callbacks emit with tryEmit; the buffer keeps them from being dropped while the
    // collector catches up.
    private val mutableEvents = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = mutableEvents
    }

    val localParticipant = LocalParticipant()

    private val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()

    /** A snapshot: socket callbacks change the set on OkHttp's threads. */
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = remotes.toMap()

    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()

    @Volatile private var connection: Connection? = null

    init {
        localParticipant.publishCamera = { on -> connection?.socket?.send(frames.toJson(mapOf("type" to "camera", "on" to on))) }
    }

    /** The stand-in renders nothing, so a renderer needs no setting up for the room. */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = Unit

    /** Joins the room; returns once the server has named the participants already in it. */
    suspend fun connect(url: String, token: String) {
        val joined = CompletableDeferred<Unit>()
        val c = Connection(joined)
        connection = c
        val request = Request.Builder().url("${url.trimEnd('/')}/rtc?access_token=$token").build()
        c.socket = client.newWebSocket(request, c)
        try {
            joined.await()
        } catch (e: Throwable) {
            c.active = false
            c.socket?.cancel()
            if (connection === c) connection = null
            throw e
        }
    }

    fun disconnect() {
        val c = connection ?: return
        connection = null
        c.active = false
        c.socket?.close(1000, "disconnect")
        remotes.clear()
        mutableEvents.tryEmit(RoomEvent.Disconnected(this, null))
    }

    private inner class Connection(val joined: CompletableDeferred<Unit>) : WebSocketListener() {
        @Volatile var active = true
        @Volatile var socket: WebSocket? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!active) return
            val frame = runCatching { frames.fromJson(text) }.getOrNull() ?: return
            val identity = (frame["identity"] as? String)?.let { Participant.Identity(it) }
            when (frame["type"]) {
                "joined" -> {
                    localParticipant.identity = identity
                    remotes.clear()
                    (frame["participants"] as? List<*>).orEmpty().filterIsInstance<String>().forEach {
                        remotes[Participant.Identity(it)] = RemoteParticipant(Participant.Identity(it))
                    }
                    (frame["cameras"] as? List<*>).orEmpty().filterIsInstance<String>().forEach { camera(Participant.Identity(it), true) }
                    joined.complete(Unit)
                }
                "participant_joined" -> if (identity != null) {
                    val p = RemoteParticipant(identity)
                    remotes[identity] = p
                    mutableEvents.tryEmit(RoomEvent.ParticipantConnected(this@Room, p))
                }
                "participant_left" -> identity?.let { remotes.remove(it) }?.let {
                    mutableEvents.tryEmit(RoomEvent.ParticipantDisconnected(this@Room, it))
                }
                "camera" -> if (identity != null) camera(identity, frame["on"] == true)
            }
        }

        /** A remote camera went on or off: its video track is subscribed or dropped. */
        private fun camera(identity: Participant.Identity, on: Boolean) {
            val p = remotes[identity] ?: return
            val before = p.camera
            p.cameraOn(on)
            val after = p.camera
            if (before == null && after != null) mutableEvents.tryEmit(RoomEvent.TrackSubscribed(this@Room, after.track!!, after, p))
            if (before != null && after == null) mutableEvents.tryEmit(RoomEvent.TrackUnsubscribed(this@Room, before.track!!, before, p))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            lost(null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            lost(IOException("room connection failed: ${response?.code ?: t.message}", t))

        /** The server side went away: end the join or the session, and say so once. */
        private fun lost(error: Exception?) {
            if (!active) return
            active = false
            if (!joined.isCompleted) {
                joined.completeExceptionally(error ?: IOException("room closed before joining"))
                return
            }
            if (connection === this) connection = null
            remotes.clear()
            mutableEvents.tryEmit(RoomEvent.Disconnected(this@Room, error))
        }
    }

    private companion object {
        val client by lazy { OkHttpClient() }
        val frames: JsonAdapter<Map<String, Any?>> = Moshi.Builder().build()
            .adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    }
}
