/*
 * Stand-in for the Cipher backend (the real server can't be had here): the in-memory records
 * the stand-in server keeps. Nothing is persisted; a restart starts empty.
 */
package stubs.server

import java.time.Instant
import java.time.temporal.ChronoUnit
import okhttp3.WebSocket
import uk.co.beltebex.cipher.data.dto.DeviceKeyRegistration
import uk.co.beltebex.cipher.data.dto.KyberPrekeyDto
import uk.co.beltebex.cipher.data.dto.OneTimePrekeyDto

/** Uploaded bytes with the content type they came with. */
internal class Blob(val bytes: ByteArray, val contentType: String)

internal class Account(
    val id: String,
    val email: String,
    var displayName: String,
    var passwordHash: String,
    var discoveryCode: String,
) {
    var emailVerified = false
    var verifyCode: String? = null
    var avatar: Blob? = null
    var avatarVersion = 0
    /** Set once 2FA is enabled; [pendingTotp] holds a secret from setup until it is confirmed. */
    var totpSecret: String? = null
    var pendingTotp: String? = null
    val backupCodes = mutableSetOf<String>()
    /** The caller's own folders, in display order. */
    val folders = mutableListOf<Folder>()
}

internal class Folder(val id: String, var name: String)

internal class Device(val id: String, val accountId: String, val clientId: String?, var name: String?) {
    val createdAt: Instant = now()
    var lastSeenAt: Instant? = null
    var keys: DeviceKeyRegistration? = null
    val oneTimePrekeys = ArrayDeque<OneTimePrekeyDto>()
    val kyberPrekeys = ArrayDeque<KyberPrekeyDto>()
    var fcmToken: String? = null
    /** Data maps that would have gone to FCM (the server cannot reach Firebase). */
    val pushes = mutableListOf<Map<String, String>>()
    /** Open /ws sockets; the device is online while any is open. */
    val sockets = mutableSetOf<WebSocket>()
}

/** One sign-in: the access token and the refresh token that rotates it. */
internal class Session(
    val accessToken: String,
    val refreshToken: String,
    val accountId: String,
    val deviceId: String,
    val accessExpiresAt: Instant,
)

internal class FriendRequest(val id: String, val from: String, val to: String) {
    val createdAt: Instant = now()
}

internal class Member(val accountId: String, var role: String) {
    var lastReadSeq = 0L
    var archived = false
    var folderId: String? = null
    var notifyMuted = false
    var notifyMutedUntil: Instant? = null
    /** Silenced by an admin until this time ([FOREVER] when no end was given). */
    var silencedUntil: Instant? = null
    /** This member's private nicknames for other members. */
    val nicknames = mutableMapOf<String, String>()
    var wallpaper: Blob? = null
}

internal class Conversation(val id: String, val type: String, var name: String?) {
    val createdAt: Instant = now()
    var ownerId: String? = null
    val members = LinkedHashMap<String, Member>()
    var disappearingTtl: Int? = null
    var pinPolicy = "admins"
    var avatar: Blob? = null
    var avatarVersion = 0
    var lastSeq = 0L
    val messages = mutableListOf<Message>()
}

internal class Envelope(val id: String, val deviceId: String, val ciphertext: String)

internal class Message(
    val id: String,
    val seq: Long,
    val conversationId: String,
    val senderId: String,
    val senderDevice: String,
    val type: String,
    val expiresAt: Instant?,
    val attachmentIds: List<String>,
) {
    val createdAt: Instant = now()
    /** Undelivered envelopes by recipient device; acked ones are dropped. */
    val envelopes = LinkedHashMap<String, Envelope>()
}

internal class Attachment(val id: String, val conversationId: String, val uploaderId: String, var bytes: ByteArray?, val viewOnce: Boolean) {
    /** Accounts that already fetched a view-once blob. */
    val fetchedBy = mutableSetOf<String>()
}

/** A LiveKit stand-in room grant from calls/{id}/token. */
internal class RoomGrant(val room: String, val identity: String, val expiresAt: Instant)

internal class State {
    val accounts = mutableMapOf<String, Account>()
    val devices = mutableMapOf<String, Device>()
    val byAccess = mutableMapOf<String, Session>()
    val byRefresh = mutableMapOf<String, Session>()
    /** Pending second login steps: mfa_token to (account, client device id, device name). */
    val mfaTokens = mutableMapOf<String, Triple<String, String?, String?>>()
    /** The last mail code printed for each address. */
    val lastCodes = mutableMapOf<String, String>()
    val friendships = mutableSetOf<Set<String>>()
    val requests = LinkedHashMap<String, FriendRequest>()
    val conversations = LinkedHashMap<String, Conversation>()
    val envelopes = mutableMapOf<String, Message>()
    val attachments = mutableMapOf<String, Attachment>()
    val grants = mutableMapOf<String, RoomGrant>()
    /** LiveKit stand-in rooms: room name to identity to socket. */
    val rooms = mutableMapOf<String, MutableMap<String, WebSocket>>()
    /** LiveKit stand-in rooms: room name to the identities whose camera is on. */
    val cameras = mutableMapOf<String, MutableSet<String>>()

    fun accountByEmail(email: String) = accounts.values.firstOrNull { it.email == email }

    fun devicesOf(accountId: String) = devices.values.filter { it.accountId == accountId }

    fun areFriends(a: String, b: String) = setOf(a, b) in friendships

    /** Drops messages whose disappearing timer ran out, with their envelopes and blobs. */
    fun sweep() {
        val t = now()
        for (c in conversations.values) {
            c.messages.filter { it.expiresAt != null && !it.expiresAt.isAfter(t) }.forEach { remove(it) }
        }
    }

    fun remove(m: Message) {
        conversations[m.conversationId]?.messages?.remove(m)
        m.envelopes.values.forEach { envelopes.remove(it.id) }
        m.attachmentIds.forEach { attachments.remove(it) }
    }
}

/** Silence with no end time. */
internal val FOREVER: Instant = Instant.parse("9999-12-31T23:59:59Z")

internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
