package uk.co.beltebex.cipher.messaging

import android.content.Context
import android.net.Uri
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.core.AppConfig
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.dto.AckRequest
import uk.co.beltebex.cipher.data.dto.EnvelopeInDto
import uk.co.beltebex.cipher.data.dto.ReadRequest
import uk.co.beltebex.cipher.data.dto.SendRequest
import uk.co.beltebex.cipher.data.local.MessageDao
import uk.co.beltebex.cipher.data.local.MessageEntity
import uk.co.beltebex.cipher.messaging.crypto.AttachmentCrypto
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager
import uk.co.beltebex.cipher.messaging.crypto.PostQuantumUnsupportedException
import uk.co.beltebex.cipher.messaging.crypto.SignalCodec
import uk.co.beltebex.cipher.security.LockStore

/**
 * High-level, transport-agnostic messaging: fan a payload out end-to-end encrypted to every device in
 * a conversation, and persist + decrypt incoming messages. Supports E2EE text messages and media
 * attachments (encrypted separately in blob-service, key carried inside the message payload).
 */
@Singleton
class MessagingManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val api: CipherApi,
    private val protocol: CipherProtocolManager,
    private val tokenStore: TokenStore,
    private val messageDao: MessageDao,
    private val payloadCodec: PayloadCodec,
    private val lockStore: LockStore,
) {
    /** conversationId -> recipient device ids (cached). Invalidate on membership change. */
    private val recipientDevices = mutableMapOf<String, List<String>>()

    /** Fired after a sync that ingested new messages, so conversation lists can refresh. */
    private val _conversationsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val conversationsChanged: SharedFlow<Unit> = _conversationsChanged

    fun observeMessages(conversationId: String): Flow<List<DecryptedMessage>> =
        messageDao.observe(conversationId).map { rows -> rows.map { it.toDecrypted() } }

    /** Every persisted attachment row in the chat. */
    fun observeAttachments(conversationId: String): Flow<List<DecryptedMessage>> =
        messageDao.observeAttachments(conversationId).map { rows -> rows.map { it.toDecrypted() } }

    /** P2P messages stored on-device for [conversationId]. */
    fun observeP2p(conversationId: String): Flow<List<DecryptedMessage>> = messageDao.observeP2p(conversationId).map { rows -> rows.map { it.toDecrypted() } }

    /** Marks a P2P view-once message as viewed now. */
    suspend fun markP2pViewed(messageId: String) {
        messageDao.markP2pViewed(messageId, System.currentTimeMillis())
    }

    /** Encrypts [text] for every device in [conversationId], sends it, and stores it locally. */
    suspend fun sendText(conversationId: String, text: String) {
        val payload = MessagePayload.text(text)
        sendPayload(conversationId, payload) { messageId, seq ->
            MessageEntity(
                messageId = messageId,
                conversationId = conversationId,
                senderAccountId = tokenStore.accountId ?: "",
                text = text,
                seq = seq,
                mine = true,
                createdAt = System.currentTimeMillis(),
            )
        }
    }

    /** E2EE-fan a completed call's record out to every device so both participants log it locally. */
    suspend fun sendCallRecord(conversationId: String, record: CallRecord) {
        val payload = MessagePayload.call(record)
        sendPayload(conversationId, payload) { messageId, seq ->
            MessageEntity(
                messageId = messageId, conversationId = conversationId,
                senderAccountId = tokenStore.accountId ?: "",
                text = payload.text ?: "", seq = seq, mine = true, createdAt = System.currentTimeMillis(),
                kind = "call",
                callId = record.callId, callVideo = record.video, callOutcome = record.outcome,
                callStartedAt = record.startedAt, callAnsweredAt = record.answeredAt, callEndedAt = record.endedAt,
            )
        }
    }

    /**
     * Encrypts [att]'s bytes with a fresh content key, uploads the ciphertext, then sends an
     * encrypted message whose payload embeds the [AttachmentManifest] (id + key + iv + meta).
     */
    suspend fun sendAttachment(conversationId: String, att: OutgoingAttachment) {
        val key = AttachmentCrypto.newKey()
        val iv = AttachmentCrypto.newIv()

        // Stream the attachment source through the cipher straight to a temp cache file, so the
        // whole plaintext (and then ciphertext) never sits in memory.
        val encFile = File.createTempFile("up_", ".bin", uploadCacheDir())
        val size: Long = try {
            withContext(Dispatchers.IO) {
                // A null stream from the resolver fails the send before anything is uploaded. The
                // encrypted temp file is then deleted, as on any failure to encrypt.
                context.contentResolver.openInputStream(att.source)?.use { input ->
                    encFile.outputStream().use { out -> AttachmentCrypto.encryptStream(input, out, key, iv) }
                } ?: error("cannot open attachment source")
            }
        } catch (e: Throwable) {
            encFile.delete()
            throw e
        }
        val uploaded = try {
            api.uploadAttachment(
                attachmentsUrl(conversationId),
                MultipartBody.Part.createFormData("file", "blob.bin", encFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())),
                if (att.viewOnce) "true".toRequestBody("text/plain".toMediaTypeOrNull()) else null,
            )
        } finally {
            // The ciphertext temp file is removed whether the upload succeeded or threw.
            encFile.delete()
        }

        val manifest = AttachmentManifest(
            attachmentId = uploaded.id,
            mime = att.mime,
            fileName = att.fileName,
            size = size,
            keyB64 = SignalCodec.encode(key),
            ivB64 = SignalCodec.encode(iv),
            durationMs = att.durationMs,
            width = att.width,
            height = att.height,
            viewOnce = att.viewOnce,
            viewDurationMs = att.viewDurationMs,
        )
        val payload = MessagePayload(kind = att.kind, attachment = manifest)
        // The source URI is read a second time here to keep a plaintext copy named after the
        // uploaded id. This happens before the message is sent.
        val localPath = writePlaintextCopy(uploaded.id, att.fileName, att.source)

        sendPayload(conversationId, payload, attachmentIds = listOf(uploaded.id)) { messageId, seq ->
            MessageEntity(
                messageId = messageId,
                conversationId = conversationId,
                senderAccountId = tokenStore.accountId ?: "",
                text = labelFor(att.kind, att.fileName),
                seq = seq,
                mine = true,
                createdAt = System.currentTimeMillis(),
                kind = att.kind,
                mime = att.mime,
                fileName = att.fileName,
                attachmentSize = size,
                attachmentId = uploaded.id,
                attachmentKey = manifest.keyB64,
                attachmentIv = manifest.ivB64,
                durationMs = att.durationMs,
                width = att.width,
                height = att.height,
                localPath = localPath,
                viewOnce = att.viewOnce,
                viewDurationMs = att.viewDurationMs,
            )
        }
    }

    /**
     * Sends already-read [bytes] as one attachment message: staged in the uploads cache, then sent
     * like a picked file. A [viewDurationMs] makes it view-once for that long.
     */
    suspend fun sendAttachment(
        conversationId: String,
        bytes: ByteArray,
        filename: String,
        ext: String,
        mime: String,
        kind: String,
        viewDurationMs: Long? = null,
    ) {
        val staged = File.createTempFile("att_", if (ext.isNotEmpty()) ".$ext" else null, uploadCacheDir())
        try {
            staged.writeBytes(bytes)
            val att = OutgoingAttachment(kind, Uri.fromFile(staged), bytes.size.toLong(), mime, filename,
                viewOnce = viewDurationMs != null, viewDurationMs = viewDurationMs)
            sendAttachment(conversationId, att)
        } finally {
            staged.delete()
        }
    }

    /** The wire payload carries one attachment, so [items] go out as one message each, in order. */
    suspend fun sendAttachments(conversationId: String, items: List<AttachmentItem>, viewDurationMs: Long? = null) {
        items.forEach { sendAttachment(conversationId, it.bytes, it.filename, it.ext, it.mime, it.kind, viewDurationMs) }
    }

    /** The conversation's avatar from the bootstrap, or null when it has none or the fetch fails. */
    suspend fun conversationAvatarUrl(conversationId: String): String? = runCatching {
        api.bootstrap().conversations.firstOrNull { it.id == conversationId }?.avatar_url
    }.getOrNull()

    /** Per-device encrypt [payload] to every recipient, send to [conversationId], store the local copy. */
    private suspend fun sendPayload(
        conversationId: String,
        payload: MessagePayload,
        attachmentIds: List<String> = emptyList(),
        buildOwnCopy: (messageId: String, seq: Long) -> MessageEntity,
    ) {
        protocol.ensureIdentity()
        val myDevice = tokenStore.deviceId
        // A cached list is used as-is, and sessions are only ensured while resolving. A stale
        // entry stays in use until one of the invalidate calls drops it.
        val recipients = recipientDevices[conversationId] ?: resolveDevices(conversationId, myDevice)
        // One encoded payload, then per-device session encryption (ciphertext is per-session).
        val bytes = payloadCodec.encode(payload)
        val envelopes = recipients.map { recipientDevice ->
            EnvelopeInDto(recipientDevice, protocol.encryptTo(recipientDevice, bytes))
        }
        // With no recipient devices, nothing is sent and no local copy is stored. The call returns
        // without an error.
        if (envelopes.isEmpty()) return
        val sent = api.send(conversationId, SendRequest(type = payload.kind, envelopes = envelopes, attachment_ids = attachmentIds))
        messageDao.upsert(listOf(buildOwnCopy(sent.message_id, sent.seq)))
    }

    /**
     * Returns a local plaintext file for an attachment message: the cached copy if it still exists,
     * otherwise it is downloaded + decrypted from the blob service and its path stored.
     */
    suspend fun ensureLocalFile(messageId: String): String? {
        val msg = messageDao.byId(messageId) ?: return null
        // A cached path whose file has been removed falls through to a fresh download and decrypt.
        // Rows without an attachment id, key or iv return null.
        msg.localPath?.let { path -> if (File(path).exists()) return path }
        val attachmentId = msg.attachmentId ?: return null
        val keyB64 = msg.attachmentKey ?: return null
        val ivB64 = msg.attachmentIv ?: return null
        val path = withContext(Dispatchers.IO) {
            decryptToFile(
                attachmentUrl(msg.conversationId, attachmentId),
                SignalCodec.decode(keyB64),
                SignalCodec.decode(ivB64),
                plaintextCopyFile(attachmentId, msg.fileName.orEmpty()),
            )
        }
        messageDao.setLocalPath(messageId, path)
        return path
    }

    /**
     * Downloads + decrypts a view-once attachment into the viewonce cache for in-screen viewing only.
     * Returns null if the content is gone (the blob answers 410/404), which marks the message viewed
     * so the UI shows it expired.
     */
    suspend fun openViewOnce(messageId: String): String? {
        val msg = messageDao.byId(messageId) ?: return null
        val attachmentId = msg.attachmentId ?: return null
        val keyB64 = msg.attachmentKey ?: return null
        val ivB64 = msg.attachmentIv ?: return null
        // "clip.mp4" gives ".mp4", while a name without a dot gives "" so the cache file has no
        // extension.
        val ext = msg.fileName.orEmpty().substringAfterLast('.', "").let { if (it.isNotEmpty()) ".$it" else "" }
        val dest = fileInside(viewOnceCacheDir(), "vo_$attachmentId$ext")
        return try {
            withContext(Dispatchers.IO) { decryptToFile(attachmentUrl(msg.conversationId, attachmentId), SignalCodec.decode(keyB64), SignalCodec.decode(ivB64), dest) }
        } catch (e: HttpException) {
            // Only 410 and 404 mark the message viewed. Other HTTP errors also return null but
            // leave it unviewed. Exceptions that are not HttpException propagate.
            if (e.code() == 410 || e.code() == 404) messageDao.markViewed(messageId, System.currentTimeMillis())
            null
        }
    }

    /** Exports an image (decrypted if needed) to the public Pictures/Cipher gallery. Photos only —
     *  never call this for a view-once message. True on success. */
    suspend fun saveImageToGallery(messageId: String): Boolean {
        val msg = messageDao.byId(messageId) ?: return false
        if (msg.viewOnce) return false
        val path = ensureLocalFile(messageId) ?: return false
        return withContext(Dispatchers.IO) {
            MediaStoreSaver.saveImage(context, File(path), msg.fileName ?: "cipher_$messageId.jpg", msg.mime ?: "image/jpeg")
        }
    }

    /**
     * Deletes [messages] for everyone via the server, drops them locally, and removes their cached
     * files. A message the server did not delete stays, and the first such failure is thrown once
     * the others are done.
     */
    suspend fun deleteMessages(messages: List<DecryptedMessage>) {
        var failure: Throwable? = null
        val kept = mutableSetOf<String>()
        messages.forEach { m ->
            runCatching { api.deleteMessage(m.messageId) }
                .onFailure { failure = failure ?: it; kept += m.messageId; return@forEach }
            m.localPath?.let { runCatching { File(it).delete() } }
        }
        messageDao.deleteByIds(messages.map { it.messageId } - kept)
        failure?.let { throw it }
    }

    /** Deletes the local view-once copy at [tempPath], if any, and marks the message viewed. */
    suspend fun markViewOnceConsumed(messageId: String, tempPath: String?) {
        // A failed delete of the temp copy is ignored, and the message is still marked viewed.
        if (tempPath != null) runCatching { File(tempPath).delete() }
        messageDao.markViewed(messageId, System.currentTimeMillis())
    }

    private fun viewOnceCacheDir(): File = File(context.cacheDir, "viewonce").apply { mkdirs() }

    private fun attachmentCacheDir(): File = File(context.cacheDir, "attachments").apply { mkdirs() }

    private fun uploadCacheDir(): File = File(context.cacheDir, "uploads").apply { mkdirs() }

    private fun attachmentsUrl(conversationId: String): String = "${AppConfig.blobBaseUrl.trimEnd('/')}/api/v1/conversations/$conversationId/attachments"

    internal fun attachmentUrl(conversationId: String, attachmentId: String): String = "${attachmentsUrl(conversationId)}/$attachmentId"

    /** Cache file for a sent attachment's plaintext copy, named `<attachmentId>.<ext>`. */
    internal fun plaintextCopyFile(attachmentId: String, fileName: String): File {
        // Only the part after the last dot is kept, so "a.tar.gz" gives "gz".
        val ext = fileName.substringAfterLast('.', "")
        return fileInside(attachmentCacheDir(), if (ext.isNotEmpty()) "$attachmentId.$ext" else attachmentId)
    }

    /** Resolves [name] inside [dir], rejecting names that would place the file outside it. */
    private fun fileInside(dir: File, name: String): File {
        val file = File(dir, name)
        // The separator is appended so that a sibling directory sharing the prefix is rejected
        // too. With dir "/c/attachments", the name "../attachments2/x" resolves to
        // "/c/attachments2/x" and fails the check, as does "../x".
        require(file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "invalid attachment file name" }
        return file
    }

    /** Copies the just-sent attachment's bytes into the local cache and returns its absolute path. */
    private fun writePlaintextCopy(attachmentId: String, fileName: String, source: Uri): String {
        val file = plaintextCopyFile(attachmentId, fileName)
        // If the source can't be reopened, nothing is written, yet the path is still returned.
        // ensureLocalFile re-downloads when that path does not exist.
        context.contentResolver.openInputStream(source)?.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
        return file.absolutePath
    }

    /** Downloads [url] to [dest], decrypting to a temp file first and then moving it into place so a
     *  partial download never masquerades as complete. Returns [dest]'s absolute path. */
    internal suspend fun decryptToFile(url: String, key: ByteArray, iv: ByteArray, dest: File): String {
        // The temp file is created in dest's own directory, so the rename stays within one
        // filesystem. If the rename still fails, the bytes are copied over and the temp file is
        // removed.
        val tmp = File.createTempFile("dl_", ".tmp", dest.parentFile)
        try {
            api.downloadAttachment(url).byteStream().use { input ->
                tmp.outputStream().use { out -> AttachmentCrypto.decryptStream(input, out, key, iv) }
            }
        } catch (e: Throwable) {
            tmp.delete()
            throw e
        }
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
        return dest.absolutePath
    }

    /**
     * Attachment rows show this label as their text. Unknown kinds show the file name.
     */
    private fun labelFor(kind: String, fileName: String): String = when (kind) {
        "image" -> "Photo"
        "video" -> "Video"
        "voice" -> "Voice message"
        else -> fileName
    }

    /** Drain new envelopes for [conversationId], decrypt, persist, and ack. Returns decrypted messages. */
    suspend fun sync(conversationId: String): List<DecryptedMessage> {
        // While duress mode is active, don't pull, decrypt or ack anything.
        if (lockStore.duressActive.value) return emptyList()
        val result = withContext(Dispatchers.IO) {
            // Each conversation gets its own mutex, so two syncs of the same conversation can't
            // both read the same max seq and ingest the same pages. Different conversations still
            // sync in parallel.
            syncLocks.getOrPut(conversationId) { Mutex() }.withLock { syncLocked(conversationId) }
        }
        // tryEmit never suspends. With 8 slots of extra buffer it only fails when collectors fall
        // that far behind, and a lost signal is harmless because every emission is the same Unit.
        if (result.isNotEmpty()) _conversationsChanged.tryEmit(Unit)
        return result
    }

    private suspend fun syncLocked(conversationId: String): List<DecryptedMessage> {
        val me = tokenStore.accountId
        // An empty conversation has no max seq, so the first pull starts after 0.
        val afterSeq = messageDao.maxSeq(conversationId) ?: 0L
        var cursor = afterSeq
        val out = mutableListOf<DecryptedMessage>()
        // Drain every server page, not just the first, so a backlog larger than one page doesn't stay
        // on the server. Each page is ack'd and the cursor advances to the highest seq seen.
        while (true) {
            // The next page is requested from the highest seq seen so far, not from next_cursor.
            // next_cursor is only checked to decide whether to stop. An empty page also ends the
            // loop.
            val resp = api.messages(conversationId, cursor)
            if (resp.messages.isEmpty()) break
            val entities = ArrayList<MessageEntity>(resp.messages.size)
            val envelopeIds = ArrayList<String>(resp.messages.size)
            for (env in resp.messages) {
                // A failed decrypt does not abort the page. The envelope becomes a placeholder
                // text row, is stored and acked like the others, and the cursor still moves past
                // its seq. A thrown class name containing UntrustedIdentity or IdentityChanged
                // gets the security-code warning; anything else gets the generic text.
                val payload = try {
                    payloadCodec.decode(protocol.decryptFrom(env.sender_device_id, env.ciphertext))
                } catch (e: Throwable) {
                    val name = e.javaClass.simpleName
                    val text = if (name.contains("UntrustedIdentity", ignoreCase = true) || name.contains("IdentityChanged", ignoreCase = true)) {
                        "⚠️ Security code changed — can't verify this sender."
                    } else {
                        "[unable to decrypt]"
                    }
                    MessagePayload.text(text)
                }
                val att = payload.attachment
                val call = payload.call
                val entity = MessageEntity(
                    messageId = env.message_id, conversationId = conversationId, senderAccountId = env.sender_account_id,
                    text = att?.let { labelFor(payload.kind, it.fileName) } ?: payload.text ?: "", seq = env.seq,
                    mine = env.sender_account_id == me, createdAt = parseCreatedAt(env.created_at),
                    kind = payload.kind,
                    mime = att?.mime, fileName = att?.fileName, attachmentSize = att?.size,
                    attachmentId = att?.attachmentId, attachmentKey = att?.keyB64, attachmentIv = att?.ivB64,
                    durationMs = att?.durationMs, width = att?.width, height = att?.height,
                    localPath = null,
                    viewOnce = att?.viewOnce ?: false, viewDurationMs = att?.viewDurationMs,
                    callId = call?.callId, callVideo = call?.video ?: false,
                    callOutcome = call?.outcome, callStartedAt = call?.startedAt,
                    callAnsweredAt = call?.answeredAt, callEndedAt = call?.endedAt,
                )
                entities += entity
                out += entity.toDecrypted()
                envelopeIds += env.envelope_id
                // Seqs may arrive out of order within a page, so the cursor keeps the maximum. For
                // seqs 12, 15, 13 it ends at 15.
                if (env.seq > cursor) cursor = env.seq
            }
            // Rows are persisted before the ack goes out, so if the upsert throws, the page is
            // never acknowledged and the same envelopes come back on the next sync.
            messageDao.upsert(entities)
            if (envelopeIds.isNotEmpty()) api.ack(AckRequest(envelopeIds))
            if (resp.next_cursor == null) break
        }
        return out
    }

    suspend fun markRead(conversationId: String, lastReadSeq: Long) {
        api.read(conversationId, ReadRequest(lastReadSeq))
    }

    /** Collect (and cache) all peer devices in the conversation, across every member. */
    private suspend fun resolveDevices(conversationId: String, myDevice: String?): List<String> {
        val conv = api.conversation(conversationId)
        val all = mutableListOf<String>()
        for (member in conv.members) {
            for (device in api.userDevices(member.account_id).devices) {
                // Only this device is skipped. Other devices of the same account are kept when
                // their account is a member.
                if (device.device_id == myDevice) continue
                try {
                    protocol.ensureSession(device.device_id, device)
                } catch (e: PostQuantumUnsupportedException) {
                    // A pre-post-quantum device: skip it rather than send.
                    Log.w("Cipher", "skipping pre-PQXDH device ${device.device_id}")
                    continue
                }
                all += device.device_id
            }
        }
        // The list is cached even when it is empty.
        recipientDevices[conversationId] = all
        return all
    }

    /** Call when conversation membership changes so the next send re-resolves devices. */
    fun invalidateDevices(conversationId: String) {
        recipientDevices.remove(conversationId)
    }

    /** Drop the whole cached recipient-device map so the next send re-resolves every conversation. */
    fun invalidateAllDevices() {
        recipientDevices.clear()
    }

    /**
     * Zoned instants are tried first, then explicit offsets. Strings with no zone are read as UTC,
     * and anything unparseable becomes the current time.
     */
    private fun parseCreatedAt(iso: String): Long = runCatching { Instant.parse(iso).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrElse { System.currentTimeMillis() }

    internal fun toDecrypted(e: MessageEntity) = e.toDecrypted()

    private fun MessageEntity.toDecrypted() = DecryptedMessage(
        messageId, senderAccountId, text, seq, mine, createdAt, kind, mime, fileName, attachmentSize,
        durationMs, width, height, localPath, viewOnce, viewDurationMs, viewedAt,
        callOutcome?.let {
            // A call record exists only for rows with a call outcome. A missing start or end time
            // falls back to the row's createdAt.
            CallRecord(
                callId = callId ?: "", video = callVideo, outcome = it,
                startedAt = callStartedAt ?: createdAt, answeredAt = callAnsweredAt, endedAt = callEndedAt ?: createdAt,
            )
        },
    )

    /**
     * Entries are created on first sync of a conversation and never removed.
     */
    private val syncLocks = ConcurrentHashMap<String, Mutex>()
}
