/*
 * Declares the Cipher server's HTTP endpoints as one Retrofit interface, grouped into auth,
 * profile and users, device keys, conversations and folders, purge, friends, calls, groups,
 * attachments and updates. Retrofit generates the implementation. Each suspend method serializes
 * its @Body object, fills each {placeholder} from its @Path argument, appends @Query arguments,
 * then decodes the reply into the declared return type. Methods with no declared return type
 * resolve to Unit, so only the status matters: a 2xx completes normally and any other status
 * throws an HttpException. The interface holds no state, and its calls need no fixed order beyond
 * what the server enforces.
 */
package uk.co.beltebex.cipher.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

import uk.co.beltebex.cipher.data.dto.AccountDto
import uk.co.beltebex.cipher.data.dto.AckRequest
import uk.co.beltebex.cipher.data.dto.AdminsUpdateRequest
import uk.co.beltebex.cipher.data.dto.AppVersionManifest
import uk.co.beltebex.cipher.data.dto.AttachmentUploadResponse
import uk.co.beltebex.cipher.data.dto.BootstrapResponse
import uk.co.beltebex.cipher.data.dto.CallTokenResponse
import uk.co.beltebex.cipher.data.dto.ConversationDto
import uk.co.beltebex.cipher.data.dto.ConversationRenameRequest
import uk.co.beltebex.cipher.data.dto.DeviceKeyRegistration
import uk.co.beltebex.cipher.data.dto.DirectStartRequest
import uk.co.beltebex.cipher.data.dto.DisappearingRequest
import uk.co.beltebex.cipher.data.dto.DiscoveryCodeResponse
import uk.co.beltebex.cipher.data.dto.EmailResendRequest
import uk.co.beltebex.cipher.data.dto.FcmTokenRequest
import uk.co.beltebex.cipher.data.dto.FolderCreateRequest
import uk.co.beltebex.cipher.data.dto.FolderDto
import uk.co.beltebex.cipher.data.dto.FolderRenameRequest
import uk.co.beltebex.cipher.data.dto.ForgotPasswordRequest
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.data.dto.FriendRequestDto
import uk.co.beltebex.cipher.data.dto.GroupCreateRequest
import uk.co.beltebex.cipher.data.dto.LeaveRequest
import uk.co.beltebex.cipher.data.dto.Login2faRequest
import uk.co.beltebex.cipher.data.dto.LoginRequest
import uk.co.beltebex.cipher.data.dto.LoginResponse
import uk.co.beltebex.cipher.data.dto.LogoutRequest
import uk.co.beltebex.cipher.data.dto.MeResponse
import uk.co.beltebex.cipher.data.dto.MembersUpdateRequest
import uk.co.beltebex.cipher.data.dto.MessagesResponse
import uk.co.beltebex.cipher.data.dto.NavSummaryResponse
import uk.co.beltebex.cipher.data.dto.NicknamesRequest
import uk.co.beltebex.cipher.data.dto.NotificationMuteRequest
import uk.co.beltebex.cipher.data.dto.OwnerTransferRequest
import uk.co.beltebex.cipher.data.dto.PinPolicyRequest
import uk.co.beltebex.cipher.data.dto.PrekeyCountResponse
import uk.co.beltebex.cipher.data.dto.PrekeyRefill
import uk.co.beltebex.cipher.data.dto.ProfileUpdateRequest
import uk.co.beltebex.cipher.data.dto.PublicProfileDto
import uk.co.beltebex.cipher.data.dto.ReadRequest
import uk.co.beltebex.cipher.data.dto.RefreshRequest
import uk.co.beltebex.cipher.data.dto.RegisterRequest
import uk.co.beltebex.cipher.data.dto.RegisterResponse
import uk.co.beltebex.cipher.data.dto.RingRequest
import uk.co.beltebex.cipher.data.dto.RingResponse
import uk.co.beltebex.cipher.data.dto.SendFriendRequestResult
import uk.co.beltebex.cipher.data.dto.SendRequest
import uk.co.beltebex.cipher.data.dto.SendResponse
import uk.co.beltebex.cipher.data.dto.SetFolderRequest
import uk.co.beltebex.cipher.data.dto.SilenceRequest
import uk.co.beltebex.cipher.data.dto.TokenResponse
import uk.co.beltebex.cipher.data.dto.TwoFACodeRequest
import uk.co.beltebex.cipher.data.dto.TwoFAEnableResponse
import uk.co.beltebex.cipher.data.dto.TwoFASetupResponse
import uk.co.beltebex.cipher.data.dto.UserDevicesResponse
import uk.co.beltebex.cipher.data.dto.UserLookupResponse
import uk.co.beltebex.cipher.data.dto.UserPresenceResponse
import uk.co.beltebex.cipher.data.dto.VerifyEmailCodeRequest

/**
 * Retrofit client for the Cipher server.
 *
 * Paths have no leading slash, so Retrofit appends them to the base URL's path instead of
 * replacing it, and the base URL must end in "/".
 */
interface CipherApi {

    // ── Auth ──────────────────────────────────────────────────────────────
    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): RegisterResponse

    @POST("api/v1/auth/email/verify-code")
    suspend fun verifyEmailCode(@Body body: VerifyEmailCodeRequest): LoginResponse

    /**
     * No return type, so the reply body is discarded and a caller learns of failure only through
     * the HttpException a non-2xx status raises.
     */
    @POST("api/v1/auth/email/resend")
    suspend fun resendVerification(@Body body: EmailResendRequest)

    @POST("api/v1/auth/password/forgot")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest)

    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Returns the same LoginResponse as login and verifyEmailCode, so one handler can process the
     * result of all three sign-in paths.
     */
    @POST("api/v1/auth/login/2fa")
    suspend fun login2fa(@Body body: Login2faRequest): LoginResponse

    @POST("api/v1/auth/2fa/setup")
    suspend fun setup2fa(): TwoFASetupResponse

    @POST("api/v1/auth/2fa/enable")
    suspend fun enable2fa(@Body body: TwoFACodeRequest): TwoFAEnableResponse

    /**
     * Takes the same TwoFACodeRequest body as enable2fa but returns nothing, so success here is
     * signalled only by a 2xx status.
     */
    @POST("api/v1/auth/2fa/disable")
    suspend fun disable2fa(@Body body: TwoFACodeRequest)

    /**
     * Like setup2fa, this POST has no parameters at all, so which code gets rotated can only be
     * decided by the server from the request's credentials.
     */
    @POST("api/v1/auth/discovery-code/rotate")
    suspend fun rotateDiscoveryCode(): DiscoveryCodeResponse

    @POST("api/v1/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): TokenResponse

    @POST("api/v1/auth/logout")
    suspend fun logout(@Body body: LogoutRequest)

    // ── Profile & users ───────────────────────────────────────────────────
    @GET("api/v1/auth/me")
    suspend fun me(): MeResponse

    /**
     * Returns AccountDto, as uploadAvatar and deleteAvatar also do, so each profile change hands
     * back the account as the server now holds it.
     */
    @PATCH("api/v1/profile")
    suspend fun updateProfile(@Body body: ProfileUpdateRequest): AccountDto

    @Multipart
    @PUT("api/v1/profile/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): AccountDto

    /**
     * Returns the updated AccountDto even though nothing is sent, so the caller can replace its
     * cached account directly.
     */
    @DELETE("api/v1/profile/avatar")
    suspend fun deleteAvatar(): AccountDto

    /**
     * The code is URL-encoded as a query value, so a code such as "a&b" goes out as code=a%26b and
     * cannot inject a second parameter.
     */
    @GET("api/v1/users/lookup")
    suspend fun lookupUser(@Query("code") code: String): UserLookupResponse

    /**
     * Path values are URL-encoded too, so an accountId containing "/" becomes %2F and stays inside
     * one segment instead of adding path segments.
     */
    @GET("api/v1/users/{accountId}/presence")
    suspend fun presence(@Path("accountId") accountId: String): UserPresenceResponse

    @GET("api/v1/users/{accountId}/devices")
    suspend fun userDevices(@Path("accountId") accountId: String): UserDevicesResponse

    // ── Devices & prekeys ─────────────────────────────────────────────────
    @POST("api/v1/devices/register")
    suspend fun registerDeviceKeys(@Body body: DeviceKeyRegistration)

    @GET("api/v1/devices/prekeys/count")
    suspend fun prekeyCount(): PrekeyCountResponse

    /**
     * Returns nothing, so a caller that needs the server's count after a refill has to call
     * prekeyCount again.
     */
    @POST("api/v1/devices/prekeys")
    suspend fun refillPrekeys(@Body body: PrekeyRefill)

    /**
     * Uses PUT with the token in the body, so repeating the call with the same token sends an
     * identical request.
     */
    @PUT("api/v1/devices/fcm-token")
    suspend fun updateFcmToken(@Body body: FcmTokenRequest)

    // ── Conversations ─────────────────────────────────────────────────────
    @GET("api/v1/bootstrap")
    suspend fun bootstrap(): BootstrapResponse

    @GET("api/v1/nav-summary")
    suspend fun navSummary(): NavSummaryResponse

    @GET("api/v1/conversations/{id}")
    suspend fun conversation(@Path("id") id: String): ConversationDto

    /**
     * Kotlin fills the default arguments before Retrofit sees the call, so messages(id) always
     * sends after_id=0&limit=100. With afterId 42 and no limit given, it sends
     * after_id=42&limit=100.
     */
    @GET("api/v1/conversations/{id}/messages")
    suspend fun messages(
        @Path("id") id: String,
        @Query("after_id") afterId: Long = 0,
        @Query("limit") limit: Int = 100,
    ): MessagesResponse

    @POST("api/v1/conversations/{id}/send")
    suspend fun send(@Path("id") id: String, @Body body: SendRequest): SendResponse

    @POST("api/v1/conversations/{id}/read")
    suspend fun read(@Path("id") id: String, @Body body: ReadRequest)

    /**
     * Not scoped to a conversation path, so which envelopes are acknowledged is carried entirely
     * by the AckRequest body.
     */
    @POST("api/v1/envelopes/ack")
    suspend fun ack(@Body body: AckRequest)

    /**
     * Deletion here is a POST to a /delete sub-path with a LeaveRequest body, not an HTTP DELETE,
     * because it has to carry that body.
     */
    @POST("api/v1/conversations/{id}/delete")
    suspend fun deleteConversation(@Path("id") id: String, @Body body: LeaveRequest)

    @POST("api/v1/messages/{id}/delete")
    suspend fun deleteMessage(@Path("id") id: String)

    /**
     * Archiving and unarchiving hit the same path and differ only in method, POST versus DELETE.
     * Neither sends a body or returns a value.
     */
    @POST("api/v1/conversations/{id}/archive")
    suspend fun archiveConversation(@Path("id") id: String)

    @DELETE("api/v1/conversations/{id}/archive")
    suspend fun unarchiveConversation(@Path("id") id: String)

    @POST("api/v1/conversations/{id}/rename")
    suspend fun renameConversation(@Path("id") id: String, @Body body: ConversationRenameRequest)

    @POST("api/v1/conversations/{id}/notification-mute")
    suspend fun muteNotifications(@Path("id") id: String, @Body body: NotificationMuteRequest?)

    /**
     * The DELETE counterpart of muteNotifications on the same path, taking only the conversation
     * id.
     */
    @DELETE("api/v1/conversations/{id}/notification-mute")
    suspend fun unmuteNotifications(@Path("id") id: String)

    @POST("api/v1/conversations/{id}/folder")
    suspend fun setConversationFolder(@Path("id") id: String, @Body body: SetFolderRequest)

    /**
     * The reply is decoded as a top-level JSON array, so an empty result is an empty list, not an
     * object with a list field.
     */
    @GET("api/v1/folders")
    suspend fun listFolders(): List<FolderDto>

    @POST("api/v1/folders")
    suspend fun createFolder(@Body body: FolderCreateRequest): FolderDto

    /**
     * Uses PATCH and returns the renamed FolderDto, unlike deleteFolder, which returns nothing.
     */
    @PATCH("api/v1/folders/{id}")
    suspend fun renameFolder(@Path("id") id: String, @Body body: FolderRenameRequest): FolderDto

    @DELETE("api/v1/folders/{id}")
    suspend fun deleteFolder(@Path("id") id: String)

    // ── Purge ─────────────────────────────────────────────────────────────
    @POST("api/v1/conversations/{id}/purge-mine")
    suspend fun purgeConversationMine(@Path("id") id: String)

    /**
     * Both this and purgeAllMine take no arguments, so their scope is set only by the path, with
     * friends-only here and everything at api/v1/purge-mine.
     */
    @POST("api/v1/friends/purge-mine")
    suspend fun purgeFriendsMine()

    @POST("api/v1/purge-mine")
    suspend fun purgeAllMine()

    // ── Conversation settings ─────────────────────────────────────────────
    @POST("api/v1/conversations/{id}/disappearing")
    suspend fun setDisappearing(@Path("id") id: String, @Body body: DisappearingRequest)

    // ── Friends ───────────────────────────────────────────────────────────
    @GET("api/v1/friends")
    suspend fun friends(): List<PublicProfileDto>

    /**
     * Keyed by account id, whereas the request operations below are keyed by the friend request's
     * own id, so the two ids must not be swapped.
     */
    @DELETE("api/v1/friends/{accountId}")
    suspend fun unfriend(@Path("accountId") accountId: String)

    @GET("api/v1/friends/requests/incoming")
    suspend fun incomingRequests(): List<FriendRequestDto>

    @GET("api/v1/friends/requests/outgoing")
    suspend fun outgoingRequests(): List<FriendRequestDto>

    @POST("api/v1/friends/requests")
    suspend fun sendFriendRequest(@Body body: FriendRequestCreate): SendFriendRequestResult

    /**
     * Returns a PublicProfileDto, the same element type friends() lists, so the accepted profile
     * can be added to a cached friends list without refetching.
     */
    @POST("api/v1/friends/requests/{id}/accept")
    suspend fun acceptFriendRequest(@Path("id") id: String): PublicProfileDto

    @POST("api/v1/friends/requests/{id}/reject")
    suspend fun rejectFriendRequest(@Path("id") id: String)

    @DELETE("api/v1/friends/requests/{id}")
    suspend fun cancelFriendRequest(@Path("id") id: String)

    @POST("api/v1/direct/start")
    suspend fun startDirect(@Body body: DirectStartRequest): ConversationDto

    // ── Calls ─────────────────────────────────────────────────────────────
    @POST("api/v1/calls/{id}/token")
    suspend fun callToken(@Path("id") id: String): CallTokenResponse

    /**
     * Both call endpoints take the conversation-style id in the path, and only ringing sends a
     * body.
     */
    @POST("api/v1/calls/{id}/ring")
    suspend fun ringCall(@Path("id") id: String, @Body body: RingRequest): RingResponse

    // ── Groups ────────────────────────────────────────────────────────────
    @POST("api/v1/groups/create")
    suspend fun createGroup(@Body body: GroupCreateRequest): ConversationDto

    @POST("api/v1/conversations/{id}/members")
    suspend fun updateMembers(@Path("id") id: String, @Body body: MembersUpdateRequest)

    @POST("api/v1/conversations/{id}/admins")
    suspend fun updateAdmins(@Path("id") id: String, @Body body: AdminsUpdateRequest)

    @POST("api/v1/conversations/{id}/owner")
    suspend fun transferOwner(@Path("id") id: String, @Body body: OwnerTransferRequest)

    @POST("api/v1/conversations/{id}/pin-policy")
    suspend fun setPinPolicy(@Path("id") id: String, @Body body: PinPolicyRequest)

    @POST("api/v1/conversations/{id}/silence")
    suspend fun silenceMember(@Path("id") id: String, @Body body: SilenceRequest)

    @POST("api/v1/conversations/{id}/nicknames")
    suspend fun setNicknames(@Path("id") id: String, @Body body: NicknamesRequest)

    /**
     * Unlike uploadAvatar, this returns nothing, so a caller that wants the new conversation
     * avatar has to fetch the conversation again.
     */
    @Multipart
    @PUT("api/v1/conversations/{id}/avatar")
    suspend fun uploadConversationAvatar(@Path("id") id: String, @Part file: MultipartBody.Part)

    @DELETE("api/v1/conversations/{id}/avatar")
    suspend fun deleteConversationAvatar(@Path("id") id: String)

    /**
     * Upload, download and delete of the wallpaper share one path and differ only in method:
     * multipart PUT, streaming GET and DELETE.
     */
    @Multipart
    @PUT("api/v1/conversations/{id}/wallpaper")
    suspend fun uploadWallpaper(@Path("id") id: String, @Part file: MultipartBody.Part)

    /** Returns the raw streaming response. */
    @Streaming
    @GET("api/v1/conversations/{id}/wallpaper")
    suspend fun downloadWallpaper(@Path("id") id: String): ResponseBody

    /**
     * Returns Unit, so success is a 2xx status. Any later downloadWallpaper result depends on the
     * server's state after this call.
     */
    @DELETE("api/v1/conversations/{id}/wallpaper")
    suspend fun deleteWallpaper(@Path("id") id: String)

    // ── Attachments ───────────────────────────────────────────────────────
    /** Multipart upload to the given attachment upload URL. */
    @Multipart
    @POST
    suspend fun uploadAttachment(
        @Url url: String,
        @Part file: MultipartBody.Part,
        @Part("view_once") viewOnce: RequestBody? = null,
    ): AttachmentUploadResponse

    /** Streams an attachment from the given URL. */
    @Streaming
    @GET
    suspend fun downloadAttachment(@Url url: String): ResponseBody

    // ── Updates ───────────────────────────────────────────────────────────
    @GET("download/latest.json")
    suspend fun appVersion(): AppVersionManifest
}
