/*
 * Stand-in for the Cipher backend (the real server can't be had here): the /ws realtime socket
 * (relay, sync and device-changed frames), the FCM pushes it would send, call ringing, and the
 * rooms the LiveKit stand-in (stubs/livekit) joins at /rtc.
 */
package stubs.server

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import uk.co.beltebex.cipher.data.dto.CallTokenResponse
import uk.co.beltebex.cipher.data.dto.RingRequest
import uk.co.beltebex.cipher.data.dto.RingResponse

private fun StandInServer.frames(): JsonAdapter<Map<String, Any?>> =
    moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

/** Sends [frame] (null values left out) to every open socket of [d]. */
internal fun StandInServer.sendFrame(d: Device, frame: Map<String, Any?>) {
    val text = frames().toJson(frame)
    d.sockets.forEach { it.send(text) }
}

/** Records the FCM data message the server would send to [d], if it registered a token. */
internal fun StandInServer.pushDevice(d: Device, data: Map<String, String>) {
    if (d.fcmToken == null) return
    d.pushes += data
    println("[push] to device ${d.id}: $data")
}

internal fun StandInServer.push(accountId: String, data: Map<String, String>) =
    state.devicesOf(accountId).forEach { pushDevice(it, data) }

/** A new envelope for [deviceId]: a sync frame while it is online, else a wake-up push. */
internal fun StandInServer.notifySync(deviceId: String, conversationId: String, fromAccount: String, fromDevice: String) {
    val d = state.devices[deviceId] ?: return
    if (d.sockets.isNotEmpty()) {
        sendFrame(d, mapOf("type" to "sync", "conversation_id" to conversationId, "from_account" to fromAccount, "from_device" to fromDevice))
    } else {
        pushDevice(d, mapOf("t" to "msg", "c" to conversationId))
    }
}

/** Tells the account's other devices, and everyone sharing a conversation with it, that its devices changed. */
internal fun StandInServer.deviceChanged(accountId: String, deviceId: String) {
    val related = state.conversations.values.filter { accountId in it.members }.flatMap { it.members.keys }.toSet() + accountId
    val frame = mapOf("type" to "device-changed", "from_account" to accountId, "from_device" to deviceId)
    related.flatMap { state.devicesOf(it) }.filter { it.id != deviceId }.forEach { sendFrame(it, frame) }
}

/** One device's /ws socket: it is online while open, and its p2p-/call- frames are relayed. */
private class DeviceSocket(val server: StandInServer, val accountId: String, val deviceId: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(server.lock) { server.state.devices[deviceId]?.sockets?.add(webSocket) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = runCatching { server.frames().fromJson(text) }.getOrNull() ?: return
        val type = frame["type"] as? String ?: return
        if (!type.startsWith("p2p-") && !type.startsWith("call-")) return
        synchronized(server.lock) {
            val target = server.state.devices[frame["to_device"] as? String ?: return] ?: return
            server.sendFrame(target, mapOf("type" to type, "from_account" to accountId, "from_device" to deviceId, "payload" to frame["payload"]))
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        gone(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

    private fun gone(webSocket: WebSocket) {
        synchronized(server.lock) { server.state.devices[deviceId]?.sockets?.remove(webSocket) }
    }
}

/**
 * A participant's socket in a LiveKit stand-in room. Server frames: `joined` {identity,
 * participants, cameras} on entry, then `participant_joined` / `participant_left` {identity} and
 * `camera` {identity, on}. A participant sends `camera` {on} when its camera goes on or off.
 */
private class RoomSocket(val server: StandInServer, val room: String, val identity: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(server.lock) {
            val members = server.state.rooms.getOrPut(room) { mutableMapOf() }
            // A second join by the same identity replaces the first without a leave/join.
            val old = members.put(identity, webSocket)
            old?.close(1000, "replaced")
            val others = members.filterKeys { it != identity }
            val cameras = server.state.cameras[room].orEmpty().filter { it != identity }
            webSocket.send(server.frames().toJson(mapOf("type" to "joined", "room" to room, "identity" to identity, "participants" to others.keys.toList(), "cameras" to cameras)))
            if (old == null) others.values.forEach { it.send(server.frames().toJson(mapOf("type" to "participant_joined", "identity" to identity))) }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = runCatching { server.frames().fromJson(text) }.getOrNull() ?: return
        if (frame["type"] != "camera") return
        val on = frame["on"] == true
        synchronized(server.lock) {
            val members = server.state.rooms[room] ?: return
            if (members[identity] !== webSocket) return
            val cameras = server.state.cameras.getOrPut(room) { mutableSetOf() }
            if (on) cameras += identity else cameras -= identity
            members.filterKeys { it != identity }.values
                .forEach { it.send(server.frames().toJson(mapOf("type" to "camera", "identity" to identity, "on" to on))) }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        leave(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

    private fun leave(webSocket: WebSocket) {
        synchronized(server.lock) {
            val members = server.state.rooms[room] ?: return
            if (members[identity] !== webSocket) return
            members.remove(identity)
            server.state.cameras[room]?.remove(identity)
            members.values.forEach { it.send(server.frames().toJson(mapOf("type" to "participant_left", "identity" to identity))) }
            if (members.isEmpty()) {
                server.state.rooms.remove(room)
                server.state.cameras.remove(room)
            }
        }
    }
}

internal fun StandInServer.realtimeRoutes() {
    route("GET", "ws", auth = false) {
        val s = state.byAccess[query("token").orEmpty()]
        if (s == null || !s.accessExpiresAt.isAfter(now())) fail(401, "unauthorized")
        MockResponse().withWebSocketUpgrade(DeviceSocket(server, s.accountId, s.deviceId))
    }
    route("POST", "api/v1/calls/{id}/ring") {
        val c = conversation()
        var rung = 0
        // Online devices get the invite on their socket; the others a call push.
        for ((deviceId, cipher) in body<RingRequest>().invites) {
            val d = state.devices[deviceId] ?: continue
            if (d.accountId !in c.members || d.id == device.id) continue
            if (d.sockets.isNotEmpty()) {
                server.sendFrame(d, mapOf("type" to "call-invite", "from_account" to me.id, "from_device" to device.id, "payload" to cipher, "conversation_id" to c.id))
                rung++
            } else if (d.fcmToken != null) {
                server.pushDevice(d, mapOf("t" to "call", "fd" to device.id, "c" to cipher))
                rung++
            }
        }
        json(RingResponse(rung))
    }
    route("POST", "api/v1/calls/{id}/token") {
        // The room is the conversation; the identity in it is the calling device.
        val c = conversation()
        val token = newToken()
        state.grants.values.removeAll { !it.expiresAt.isAfter(now()) }
        state.grants[token] = RoomGrant(c.id, device.id, now().plusSeconds(600))
        json(CallTokenResponse(token, server.wsBaseUrl, c.id))
    }
    route("GET", "rtc", auth = false) {
        val g = state.grants[query("access_token").orEmpty()]?.takeIf { it.expiresAt.isAfter(now()) } ?: fail(401, "bad room token")
        MockResponse().withWebSocketUpgrade(RoomSocket(server, g.room, g.identity))
    }
}
