package uk.co.beltebex.cipher.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Local copy of one message (attachment details flattened as columns). */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey @ColumnInfo(name = "id") val messageId: String,
    val conversationId: String,
    val senderAccountId: String,
    val text: String,
    val seq: Long,
    val mine: Boolean,
    @ColumnInfo(name = "timestamp") val createdAt: Long,
    // attachment flattening
    val kind: String = "text",
    val mime: String? = null,
    val fileName: String? = null,
    val attachmentSize: Long? = null,
    val attachmentId: String? = null,
    val attachmentKey: String? = null,
    val attachmentIv: String? = null,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val localPath: String? = null,
    // ephemeral / view-once
    val viewOnce: Boolean = false,
    val viewDurationMs: Long? = null,
    val viewedAt: Long? = null,
    val hidden: Boolean = false,
    // call-history records
    val callId: String? = null,
    val callOutcome: String? = null,
    val callVideo: Boolean = false,
    val callStartedAt: Long? = null,
    val callAnsweredAt: Long? = null,
    val callEndedAt: Long? = null,
    val p2p: Boolean = false,
    // outbox
    val pendingOutbox: Boolean = false,
    // multi-device: the peer device associated with this message
    val peerDeviceId: String? = null,
)
