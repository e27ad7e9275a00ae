package uk.co.beltebex.cipher.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.dto.AdminsUpdateRequest
import uk.co.beltebex.cipher.data.dto.BootstrapResponse
import uk.co.beltebex.cipher.data.dto.ConversationDto
import uk.co.beltebex.cipher.data.dto.ConversationRenameRequest
import uk.co.beltebex.cipher.data.dto.DirectStartRequest
import uk.co.beltebex.cipher.data.dto.DisappearingRequest
import uk.co.beltebex.cipher.data.dto.FolderCreateRequest
import uk.co.beltebex.cipher.data.dto.FolderDto
import uk.co.beltebex.cipher.data.dto.FolderRenameRequest
import uk.co.beltebex.cipher.data.dto.ForgotPasswordRequest
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.data.dto.GroupCreateRequest
import uk.co.beltebex.cipher.data.dto.LeaveRequest
import uk.co.beltebex.cipher.data.dto.MembersUpdateRequest
import uk.co.beltebex.cipher.data.dto.MessagesResponse
import uk.co.beltebex.cipher.data.dto.NavSummaryResponse
import uk.co.beltebex.cipher.data.dto.NicknamesRequest
import uk.co.beltebex.cipher.data.dto.NotificationMuteRequest
import uk.co.beltebex.cipher.data.dto.OwnerTransferRequest
import uk.co.beltebex.cipher.data.dto.PinPolicyRequest
import uk.co.beltebex.cipher.data.dto.PublicProfileDto
import uk.co.beltebex.cipher.data.dto.SetFolderRequest
import uk.co.beltebex.cipher.data.dto.SilenceRequest
import uk.co.beltebex.cipher.data.dto.UserLookupResponse

/**
 * Data-layer access to [CipherApi]; each call's failure is captured in the returned [Result].
 */
@Singleton
class CipherRepository @Inject constructor(
    private val api: CipherApi,
    private val tokenStore: TokenStore,
) {
    /** Fetches the bootstrap data. */
    suspend fun bootstrap(): Result<BootstrapResponse> = runCatching { api.bootstrap() }

    /** Fetches the navigation summary. */
    suspend fun navSummary(): Result<NavSummaryResponse> = runCatching { api.navSummary() }

    /** Starts a direct conversation by friend code. */
    suspend fun startDirectByCode(code: String): Result<ConversationDto> =
        runCatching { api.startDirect(DirectStartRequest(peer_code = code)) }

    /** Starts a direct conversation by account id. */
    suspend fun startDirectByAccountId(accountId: String): Result<ConversationDto> =
        runCatching { api.startDirect(DirectStartRequest(peer_account_id = accountId)) }

    /** Looks up an account by code. */
    suspend fun lookupUser(code: String): Result<UserLookupResponse> =
        runCatching { api.lookupUser(code) }

    /** Creates a group from a name and a member list. */
    suspend fun createGroup(name: String, members: List<String>): Result<ConversationDto> =
        runCatching { api.createGroup(GroupCreateRequest(name, members)) }

    /** Lists the caller's friends. */
    suspend fun friends(): Result<List<PublicProfileDto>> = runCatching { api.friends() }

    /** Sends a friend request to an account (by id). */
    suspend fun sendFriendRequestTo(accountId: String): Result<Unit> =
        runCatching { api.sendFriendRequest(FriendRequestCreate(account_id = accountId)); Unit }

    /** Fetches the messages of a conversation after the given id. */
    suspend fun messages(conversationId: String, afterId: Long): Result<MessagesResponse> =
        runCatching { api.messages(conversationId, afterId) }

    /** Fetches a single conversation. */
    suspend fun conversation(id: String): Result<ConversationDto> =
        runCatching { api.conversation(id) }

    /**
     * The peer in a conversation (the first member that is not the signed-in account)
     * and that peer's device ids, fetched fresh from the server.
     */
    suspend fun peerDevicesFor(conversationId: String): PeerDevices {
        // Unlike the other calls, this one is not wrapped in runCatching. Network errors, HTTP
        // errors and the missing-peer error below reach the caller as thrown exceptions.
        val convo = api.conversation(conversationId)
        val me = tokenStore.accountId
        // Only the first member that is not the signed-in account is used. In a conversation with
        // several other members the rest are ignored. If the only member is the signed-in account,
        // this throws IllegalStateException.
        val peer = convo.members.firstOrNull { it.account_id != me }
            ?: error("no peer in conversation $conversationId")
        // A second request made after the conversation fetch, so the device list always comes from
        // the server rather than from anything held locally.
        val resp = api.userDevices(peer.account_id)
        // The label prefers the nickname, then the display name, then the fixed text. The device
        // id list can be empty if the server returns no devices.
        return PeerDevices(
            peer.account_id, peer.nickname ?: peer.display_name ?: "This contact", resp.devices.map { it.device_id },
            resp.devices.associate { it.device_id to it.identity_key },
        )
    }

    /** Adds/removes members of a conversation. */
    suspend fun updateMembers(
        id: String,
        add: List<String> = emptyList(),
        remove: List<String> = emptyList(),
    ): Result<Unit> = runCatching {
        // Returning Unit drops the API's response body, so callers get success or failure only.
        api.updateMembers(id, MembersUpdateRequest(add, remove))
        Unit
    }

    /** Grants/revokes admin rights in a conversation. */
    suspend fun updateAdmins(
        id: String,
        grant: List<String> = emptyList(),
        revoke: List<String> = emptyList(),
    ): Result<Unit> = runCatching {
        // Same as updateMembers: only success or failure is reported, and empty grant/revoke lists
        // are still sent as a request.
        api.updateAdmins(id, AdminsUpdateRequest(grant, revoke))
        Unit
    }

    /** Sets per-member nicknames in a conversation. */
    suspend fun setNicknames(id: String, nicknames: Map<String, String>): Result<Unit> =
        runCatching { api.setNicknames(id, NicknamesRequest(nicknames)); Unit }

    /** Sets the disappearing-messages time in seconds (null clears it). */
    suspend fun setDisappearing(id: String, ttlSeconds: Int?): Result<Unit> =
        runCatching { api.setDisappearing(id, DisappearingRequest(ttlSeconds)); Unit }

    /** Renames a conversation. */
    suspend fun renameConversation(id: String, name: String): Result<Unit> =
        runCatching { api.renameConversation(id, ConversationRenameRequest(name)); Unit }

    /** Silences one member of a conversation until the given time (null: no end time). */
    suspend fun silenceMember(id: String, accountId: String, until: String?): Result<Unit> =
        runCatching { api.silenceMember(id, SilenceRequest(accountId, until)); Unit }

    /** Sets who in a conversation may pin/unpin. */
    suspend fun setPinPolicy(id: String, policy: String): Result<Unit> =
        runCatching { api.setPinPolicy(id, PinPolicyRequest(policy)); Unit }

    /** Mutes (optionally for a duration) or unmutes a conversation's notifications. */
    suspend fun setMuted(id: String, muted: Boolean, durationSeconds: Long? = null): Result<Unit> =
        runCatching {
            // durationSeconds is only sent when muting. When unmuting it is ignored. A null
            // duration goes to the server as a mute with no duration.
            if (muted) api.muteNotifications(id, NotificationMuteRequest(durationSeconds)) else api.unmuteNotifications(id)
            Unit
        }

    /** Archives or unarchives a conversation. */
    suspend fun setArchived(id: String, archived: Boolean): Result<Unit> =
        runCatching {
            // The if/else only picks which endpoint to call. Both return values are dropped so the
            // Result is Unit.
            if (archived) api.archiveConversation(id) else api.unarchiveConversation(id)
            Unit
        }

    /** Creates a chat folder. */
    suspend fun createFolder(name: String): Result<FolderDto> =
        runCatching { api.createFolder(FolderCreateRequest(name)) }

    /** Renames a folder. */
    suspend fun renameFolder(id: String, name: String): Result<Unit> =
        runCatching { api.renameFolder(id, FolderRenameRequest(name)); Unit }

    /** Deletes a folder. */
    suspend fun deleteFolder(id: String): Result<Unit> =
        runCatching { api.deleteFolder(id); Unit }

    /** Assigns a conversation to a folder. */
    suspend fun setConversationFolder(id: String, folderId: String?): Result<Unit> =
        runCatching { api.setConversationFolder(id, SetFolderRequest(folderId)); Unit }

    /** Leaves/deletes a conversation, optionally naming a new owner. */
    suspend fun deleteConversation(id: String, newOwnerAccountId: String? = null): Result<Unit> =
        runCatching { api.deleteConversation(id, LeaveRequest(newOwnerAccountId)); Unit }

    /** Hands ownership of a conversation to another member. */
    suspend fun transferOwner(id: String, accountId: String): Result<Unit> =
        runCatching { api.transferOwner(id, OwnerTransferRequest(accountId)); Unit }

    /** Deletes the caller's own messages in one conversation. */
    suspend fun purgeConversationMine(id: String): Result<Unit> =
        runCatching { api.purgeConversationMine(id); Unit }

    /** Deletes all of the caller's own messages. */
    suspend fun purgeAllMine(): Result<Unit> =
        runCatching { api.purgeAllMine(); Unit }

    /** Deletes the caller's own messages in conversations shared with friends. */
    suspend fun purgeFriendsMine(): Result<Unit> =
        runCatching { api.purgeFriendsMine(); Unit }

    /** Uploads a conversation wallpaper as a multipart "file" part. */
    suspend fun uploadWallpaper(id: String, bytes: ByteArray, contentType: String): Result<Unit> =
        runCatching {
            // toMediaTypeOrNull gives null for a malformed content type. The upload then goes out
            // with no media type instead of failing here.
            val body = bytes.toRequestBody(contentType.toMediaTypeOrNull())
            // The server receives the bytes under the form field "file" with the fixed filename
            // "wallpaper". The caller's own file name is never sent.
            val part = MultipartBody.Part.createFormData("file", "wallpaper", body)
            api.uploadWallpaper(id, part)
            Unit
        }

    /** Downloads the wallpaper bytes (null when the server answers 404). */
    suspend fun wallpaperBytes(id: String): Result<ByteArray?> = runCatching {
        // A 404 is turned into a successful null, so callers can tell "no wallpaper set" apart
        // from a real failure.
        try {
            // bytes() reads the whole body into memory before returning.
            api.downloadWallpaper(id).bytes()
        } catch (e: HttpException) {
            // Any other HTTP status is rethrown, and the surrounding runCatching turns it into a
            // failed Result.
            if (e.code() == 404) null else throw e
        }
    }

    /** Deletes the conversation wallpaper. */
    suspend fun deleteWallpaper(id: String): Result<Unit> =
        runCatching { api.deleteWallpaper(id); Unit }

    /** Uploads a conversation avatar as a multipart "file" part. */
    suspend fun uploadConversationAvatar(id: String, bytes: ByteArray, contentType: String): Result<Unit> =
        runCatching {
            // A malformed content type leaves the body without a media type rather than raising an
            // error.
            val body = bytes.toRequestBody(contentType.toMediaTypeOrNull())
            // Same field name as the wallpaper upload, but with the fixed filename "avatar".
            val part = MultipartBody.Part.createFormData("file", "avatar", body)
            api.uploadConversationAvatar(id, part)
            Unit
        }

    /** Deletes the conversation avatar. */
    suspend fun deleteConversationAvatar(id: String): Result<Unit> =
        runCatching { api.deleteConversationAvatar(id); Unit }

    /** Requests a password reset for the given e-mail. */
    suspend fun forgotPassword(email: String): Result<Unit> =
        runCatching { api.forgotPassword(ForgotPasswordRequest(email)); Unit }
}
