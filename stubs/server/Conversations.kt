/*
 * Stand-in for the Cipher backend (the real server can't be had here): conversations, groups,
 * per-device message envelopes, folders, attachment blobs and the purge calls.
 */
package stubs.server

import java.time.Instant
import java.time.OffsetDateTime
import uk.co.beltebex.cipher.data.dto.AckRequest
import uk.co.beltebex.cipher.data.dto.AdminsUpdateRequest
import uk.co.beltebex.cipher.data.dto.AttachmentUploadResponse
import uk.co.beltebex.cipher.data.dto.BootstrapResponse
import uk.co.beltebex.cipher.data.dto.ConversationDto
import uk.co.beltebex.cipher.data.dto.ConversationRenameRequest
import uk.co.beltebex.cipher.data.dto.ConversationSummaryDto
import uk.co.beltebex.cipher.data.dto.DirectStartRequest
import uk.co.beltebex.cipher.data.dto.DisappearingRequest
import uk.co.beltebex.cipher.data.dto.FetchedMessageDto
import uk.co.beltebex.cipher.data.dto.FolderCreateRequest
import uk.co.beltebex.cipher.data.dto.FolderDto
import uk.co.beltebex.cipher.data.dto.FolderRenameRequest
import uk.co.beltebex.cipher.data.dto.GroupCreateRequest
import uk.co.beltebex.cipher.data.dto.LeaveRequest
import uk.co.beltebex.cipher.data.dto.MemberDto
import uk.co.beltebex.cipher.data.dto.MembersUpdateRequest
import uk.co.beltebex.cipher.data.dto.MessagesResponse
import uk.co.beltebex.cipher.data.dto.NicknamesRequest
import uk.co.beltebex.cipher.data.dto.NotificationMuteRequest
import uk.co.beltebex.cipher.data.dto.OwnerTransferRequest
import uk.co.beltebex.cipher.data.dto.PinPolicyRequest
import uk.co.beltebex.cipher.data.dto.ReadRequest
import uk.co.beltebex.cipher.data.dto.SendRequest
import uk.co.beltebex.cipher.data.dto.SendResponse
import uk.co.beltebex.cipher.data.dto.SetFolderRequest
import uk.co.beltebex.cipher.data.dto.SilenceRequest

/** The conversation in the path, which the caller must be a member of. */
internal fun Call.conversation(): Conversation {
    val c = state.conversations[param("id")] ?: fail(404, "no such conversation")
    if (me.id !in c.members) fail(403, "not a member")
    return c
}

private fun Call.member(c: Conversation): Member = c.members.getValue(me.id)

private fun Call.requireAdmin(c: Conversation) {
    if (c.type == "group" && member(c).role != "admin") fail(403, "admins only")
}

private fun Member.mutedNow(): Boolean = notifyMuted && (notifyMutedUntil?.isAfter(now()) ?: true)

private fun Member.silenceNow(): Instant? = silencedUntil?.takeIf { it.isAfter(now()) }

private fun parseTime(s: String): Instant =
    runCatching { Instant.parse(s) }.recoverCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull() ?: fail(400, "bad time: $s")

/** The other member of a direct chat, as the caller sees them. */
private fun Call.other(c: Conversation): Account? =
    c.members.keys.firstOrNull { it != me.id }?.let { state.accounts[it] }

internal fun Call.conversationDto(c: Conversation): ConversationDto {
    val mine = member(c)
    val members = c.members.values.map { m ->
        val a = state.accounts.getValue(m.accountId)
        MemberDto(a.id, a.displayName, m.role, mine.nicknames[a.id], m.silenceNow()?.toString(), state.friendshipStatus(me.id, a.id))
    }
    return ConversationDto(
        id = c.id, type = c.type, name = c.name, members = members, disappearing_ttl = c.disappearingTtl,
        pin_policy = c.pinPolicy, created_at = c.createdAt.toString(), owner_account_id = c.ownerId,
        notify_muted = mine.mutedNow(), notify_muted_until = mine.notifyMutedUntil?.takeIf { mine.mutedNow() }?.toString(),
        muted_until = mine.silenceNow()?.toString(), archived = mine.archived, has_wallpaper = mine.wallpaper != null,
        has_avatar = c.avatar != null,
        avatar_url = if (c.type == "group") server.avatarUrl(c) else other(c)?.let { server.avatarUrl(it) },
    )
}

private fun Call.summary(c: Conversation): ConversationSummaryDto {
    val mine = member(c)
    val other = other(c)
    return ConversationSummaryDto(
        id = c.id, type = c.type, name = c.name,
        unread = c.messages.count { it.seq > mine.lastReadSeq && it.senderId != me.id },
        last_seq = c.lastSeq,
        other_display_name = if (c.type == "direct") other?.let { mine.nicknames[it.id] ?: it.displayName } else null,
        avatar_url = if (c.type == "group") server.avatarUrl(c) else other?.let { server.avatarUrl(it) },
        last_message_at = c.messages.lastOrNull()?.createdAt?.toString(),
        notify_muted = mine.mutedNow(),
        notify_muted_until = mine.notifyMutedUntil?.takeIf { mine.mutedNow() }?.toString(),
        archived = mine.archived, folder_id = mine.folderId,
    )
}

/** Members' devices drop their cached recipient lists when the member set changes. */
private fun StandInServer.membershipChanged(c: Conversation, extra: Collection<String> = emptyList()) {
    val frame = mapOf("type" to "device-changed", "conversation_id" to c.id)
    (c.members.keys + extra).toSet().flatMap { state.devicesOf(it) }.forEach { sendFrame(it, frame) }
}

/** Deletes the caller's own messages (and their blobs) in [c]. */
private fun Call.purgeMine(c: Conversation) {
    c.messages.filter { it.senderId == me.id }.forEach { state.remove(it) }
    state.attachments.values.removeAll { it.conversationId == c.id && it.uploaderId == me.id }
}

private fun Call.deleteConversation(c: Conversation) {
    c.messages.toList().forEach { state.remove(it) }
    state.attachments.values.removeAll { it.conversationId == c.id }
    state.conversations.remove(c.id)
}

private fun Call.myFolder(id: String): Folder = me.folders.firstOrNull { it.id == id } ?: fail(404, "no such folder")

private fun folderDtos(a: Account) = a.folders.mapIndexed { i, f -> FolderDto(f.id, f.name, i) }

internal fun StandInServer.conversationRoutes() {
    route("GET", "api/v1/bootstrap") {
        val mine = state.conversations.values.filter { me.id in it.members }
            .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }
        json(BootstrapResponse(mine.map { summary(it) }, folderDtos(me)))
    }
    route("POST", "api/v1/direct/start") {
        val b = body<DirectStartRequest>()
        val peer = when {
            b.peer_account_id != null -> state.accounts[b.peer_account_id]
            b.peer_code != null -> state.accounts.values.firstOrNull { it.discoveryCode == b.peer_code!!.filter(Char::isLetterOrDigit).uppercase() }
            else -> fail(400, "peer_code or peer_account_id required")
        } ?: fail(404, "no one matches")
        if (peer.id == me.id) fail(400, "that's you")
        val existing = state.conversations.values.firstOrNull { it.type == "direct" && it.members.keys == setOf(me.id, peer.id) }
        if (existing != null) return@route json(conversationDto(existing))
        if (!state.areFriends(me.id, peer.id)) fail(403, "not connected")
        val c = Conversation(newId(), "direct", null)
        c.members[me.id] = Member(me.id, "member")
        c.members[peer.id] = Member(peer.id, "member")
        state.conversations[c.id] = c
        json(conversationDto(c))
    }
    route("POST", "api/v1/groups/create") {
        val b = body<GroupCreateRequest>()
        if (b.name.isBlank()) fail(400, "name required")
        val others = b.member_account_ids.distinct().filter { it != me.id }
        others.forEach { if (it !in state.accounts) fail(404, "no such account: $it") }
        val c = Conversation(newId(), "group", b.name.trim())
        c.ownerId = me.id
        c.members[me.id] = Member(me.id, "admin")
        others.forEach { c.members[it] = Member(it, "member") }
        state.conversations[c.id] = c
        json(conversationDto(c))
    }
    route("GET", "api/v1/conversations/{id}") { json(conversationDto(conversation())) }

    // ── messages ──
    route("POST", "api/v1/conversations/{id}/send") {
        val c = conversation()
        if (c.type == "group" && member(c).silenceNow() != null) fail(403, "you are silenced here")
        val b = body<SendRequest>()
        val now = now()
        val m = Message(
            newId(), ++c.lastSeq, c.id, me.id, device.id, b.type,
            c.disappearingTtl?.let { now.plusSeconds(it.toLong()) }, b.attachment_ids.filter { state.attachments[it]?.conversationId == c.id },
        )
        // Envelopes go only to current members' devices; each recipient device is told to sync.
        for (e in b.envelopes) {
            val d = state.devices[e.recipient_device_id] ?: continue
            if (d.accountId !in c.members) continue
            val env = Envelope(newId(), d.id, e.ciphertext)
            m.envelopes[d.id] = env
            state.envelopes[env.id] = m
        }
        c.messages += m
        member(c).lastReadSeq = m.seq
        m.envelopes.keys.forEach { notifySync(it, c.id, me.id, device.id) }
        json(SendResponse(m.id, m.seq, m.createdAt.toString()))
    }
    route("GET", "api/v1/conversations/{id}/messages") {
        val c = conversation()
        val after = query("after_id")?.toLongOrNull() ?: 0L
        val limit = (query("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val mine = c.messages.filter { it.seq > after && device.id in it.envelopes }
        val page = mine.take(limit).map { m ->
            val e = m.envelopes.getValue(device.id)
            FetchedMessageDto(e.id, m.id, m.seq, c.id, m.senderId, m.senderDevice, m.type, m.createdAt.toString(), m.expiresAt?.toString(), e.ciphertext)
        }
        json(MessagesResponse(page, if (mine.size > limit) page.last().seq else null))
    }
    route("POST", "api/v1/envelopes/ack") {
        for (id in body<AckRequest>().envelope_ids) {
            val m = state.envelopes[id] ?: continue
            if (m.envelopes[device.id]?.id != id) continue
            m.envelopes.remove(device.id)
            state.envelopes.remove(id)
        }
        ok()
    }
    route("POST", "api/v1/conversations/{id}/read") {
        val c = conversation()
        val mine = member(c)
        mine.lastReadSeq = maxOf(mine.lastReadSeq, minOf(body<ReadRequest>().last_read_seq, c.lastSeq))
        ok()
    }
    route("POST", "api/v1/messages/{id}/delete") {
        val m = state.conversations.values.flatMap { it.messages }.firstOrNull { it.id == param("id") } ?: fail(404, "no such message")
        val c = state.conversations.getValue(m.conversationId)
        val role = c.members[me.id]?.role ?: fail(404, "no such message")
        if (m.senderId != me.id && !(c.type == "group" && role == "admin")) fail(403, "not your message")
        state.remove(m)
        ok()
    }

    // ── per-member settings ──
    route("POST", "api/v1/conversations/{id}/archive") { member(conversation()).archived = true; ok() }
    route("DELETE", "api/v1/conversations/{id}/archive") { member(conversation()).archived = false; ok() }
    route("POST", "api/v1/conversations/{id}/notification-mute") {
        val mine = member(conversation())
        val seconds = if (text.isBlank()) null else body<NotificationMuteRequest>().duration_seconds
        mine.notifyMuted = true
        mine.notifyMutedUntil = seconds?.let { now().plusSeconds(it) }
        ok()
    }
    route("DELETE", "api/v1/conversations/{id}/notification-mute") {
        member(conversation()).apply { notifyMuted = false; notifyMutedUntil = null }
        ok()
    }
    route("POST", "api/v1/conversations/{id}/folder") {
        val mine = member(conversation())
        mine.folderId = body<SetFolderRequest>().folder_id?.let { myFolder(it).id }
        ok()
    }
    route("POST", "api/v1/conversations/{id}/nicknames") {
        val c = conversation()
        for ((accountId, nick) in body<NicknamesRequest>().nicknames) {
            if (accountId !in c.members) fail(404, "not a member: $accountId")
            if (nick.isBlank()) member(c).nicknames.remove(accountId) else member(c).nicknames[accountId] = nick.trim()
        }
        ok()
    }
    route("PUT", "api/v1/conversations/{id}/wallpaper") { member(conversation()).wallpaper = file(); ok() }
    route("GET", "api/v1/conversations/{id}/wallpaper") { bytes(member(conversation()).wallpaper ?: fail(404, "no wallpaper")) }
    route("DELETE", "api/v1/conversations/{id}/wallpaper") { member(conversation()).wallpaper = null; ok() }

    // ── shared settings ──
    route("POST", "api/v1/conversations/{id}/disappearing") {
        val c = conversation()
        c.disappearingTtl = body<DisappearingRequest>().ttl_seconds?.takeIf { it > 0 }
        ok()
    }
    route("POST", "api/v1/conversations/{id}/rename") {
        val c = conversation()
        if (c.type != "group") fail(400, "only groups have names")
        requireAdmin(c)
        c.name = body<ConversationRenameRequest>().name.trim().ifEmpty { fail(400, "name required") }
        ok()
    }
    route("POST", "api/v1/conversations/{id}/pin-policy") {
        val c = conversation()
        requireAdmin(c)
        c.pinPolicy = body<PinPolicyRequest>().policy
        ok()
    }
    route("POST", "api/v1/conversations/{id}/silence") {
        val c = conversation()
        requireAdmin(c)
        val b = body<SilenceRequest>()
        val target = c.members[b.account_id] ?: fail(404, "not a member")
        target.silencedUntil = b.until?.let { parseTime(it) } ?: FOREVER
        ok()
    }
    route("PUT", "api/v1/conversations/{id}/avatar") {
        val c = conversation()
        requireAdmin(c)
        c.avatar = file()
        c.avatarVersion++
        ok()
    }
    route("DELETE", "api/v1/conversations/{id}/avatar") {
        val c = conversation()
        requireAdmin(c)
        c.avatar = null
        ok()
    }
    route("GET", "avatars/conversations/{id}", auth = false) {
        bytes(state.conversations[param("id")]?.avatar ?: fail(404, "no avatar"))
    }

    // ── group membership ──
    route("POST", "api/v1/conversations/{id}/members") {
        val c = conversation()
        if (c.type != "group") fail(400, "not a group")
        requireAdmin(c)
        val b = body<MembersUpdateRequest>()
        b.add_account_ids.forEach { if (it !in state.accounts) fail(404, "no such account: $it") }
        if (c.ownerId in b.remove_account_ids) fail(400, "the owner can't be removed")
        b.add_account_ids.forEach { c.members.getOrPut(it) { Member(it, "member") } }
        b.remove_account_ids.forEach { c.members.remove(it) }
        membershipChanged(c, b.remove_account_ids)
        ok()
    }
    route("POST", "api/v1/conversations/{id}/admins") {
        val c = conversation()
        if (c.type != "group") fail(400, "not a group")
        requireAdmin(c)
        val b = body<AdminsUpdateRequest>()
        if (c.ownerId in b.revoke_account_ids) fail(400, "the owner must hand the group over first")
        b.grant_account_ids.forEach { (c.members[it] ?: fail(404, "not a member: $it")).role = "admin" }
        b.revoke_account_ids.forEach { c.members[it]?.role = "member" }
        ok()
    }
    route("POST", "api/v1/conversations/{id}/owner") {
        val c = conversation()
        if (c.ownerId != me.id) fail(403, "owner only")
        val target = c.members[body<OwnerTransferRequest>().account_id] ?: fail(404, "not a member")
        target.role = "admin"
        c.ownerId = target.accountId
        ok()
    }
    route("POST", "api/v1/conversations/{id}/delete") {
        // Direct chats, and groups whose owner names no successor, end for everyone; anyone else
        // leaves, the owner handing over to new_owner_account_id.
        val c = conversation()
        val successor = (if (text.isBlank()) null else body<LeaveRequest>().new_owner_account_id)?.takeIf { it.isNotEmpty() }
        if (c.type == "direct" || (c.ownerId == me.id && successor == null)) {
            deleteConversation(c)
            membershipChanged(c)
            return@route ok()
        }
        if (c.ownerId == me.id) {
            val next = c.members[successor] ?: fail(404, "successor is not a member")
            next.role = "admin"
            c.ownerId = next.accountId
        }
        c.members.remove(me.id)
        if (c.members.isEmpty()) deleteConversation(c)
        membershipChanged(c, listOf(me.id))
        ok()
    }

    // ── folders ──
    route("GET", "api/v1/folders") { jsonList(folderDtos(me)) }
    route("POST", "api/v1/folders") {
        val name = body<FolderCreateRequest>().name.trim().ifEmpty { fail(400, "name required") }
        val f = Folder(newId(), name)
        me.folders += f
        json(FolderDto(f.id, f.name, me.folders.size - 1))
    }
    route("PATCH", "api/v1/folders/{id}") {
        val f = myFolder(param("id"))
        f.name = body<FolderRenameRequest>().name.trim().ifEmpty { fail(400, "name required") }
        json(FolderDto(f.id, f.name, me.folders.indexOf(f)))
    }
    route("DELETE", "api/v1/folders/{id}") {
        val f = myFolder(param("id"))
        me.folders.remove(f)
        // Its chats go back to Unsorted.
        state.conversations.values.mapNotNull { it.members[me.id] }.filter { it.folderId == f.id }.forEach { it.folderId = null }
        ok()
    }

    // ── attachment blobs (client-encrypted) ──
    route("POST", "api/v1/conversations/{id}/attachments") {
        val c = conversation()
        val parts = parts()
        val blob = parts["file"] ?: fail(400, "part 'file' missing")
        val viewOnce = parts["view_once"]?.bytes?.decodeToString()?.trim() == "true"
        val a = Attachment(newId(), c.id, me.id, blob.bytes, viewOnce)
        state.attachments[a.id] = a
        json(AttachmentUploadResponse(a.id, blob.bytes.size.toLong()))
    }
    route("GET", "api/v1/conversations/{id}/attachments/{att}") {
        val c = conversation()
        val a = state.attachments[param("att")]?.takeIf { it.conversationId == c.id } ?: fail(404, "no such attachment")
        // A view-once blob is handed to each other member once; after that it is gone (410), and
        // once all of them have it the bytes are dropped.
        val data = a.bytes ?: fail(410, "gone")
        if (a.viewOnce && a.uploaderId != me.id) {
            if (!a.fetchedBy.add(me.id)) fail(410, "already viewed")
            if (c.members.keys.all { it == a.uploaderId || it in a.fetchedBy }) a.bytes = null
        }
        bytes(Blob(data, "application/octet-stream"))
    }

    // ── purge (duress wipes) ──
    route("POST", "api/v1/conversations/{id}/purge-mine") { purgeMine(conversation()); ok() }
    route("POST", "api/v1/purge-mine") {
        state.conversations.values.filter { me.id in it.members }.forEach { purgeMine(it) }
        ok()
    }
}
