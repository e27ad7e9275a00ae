/*
 * Stand-in for the Cipher backend (the real server can't be had here): accounts, sessions, 2FA,
 * profiles, devices with their Signal keys, and friends.
 */
package stubs.server

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import uk.co.beltebex.cipher.data.dto.AccountDto
import uk.co.beltebex.cipher.data.dto.DeviceDto
import uk.co.beltebex.cipher.data.dto.DeviceKeyRegistration
import uk.co.beltebex.cipher.data.dto.DevicePrekeyBundleDto
import uk.co.beltebex.cipher.data.dto.DevicePresenceDto
import uk.co.beltebex.cipher.data.dto.DiscoveryCodeResponse
import uk.co.beltebex.cipher.data.dto.EmailResendRequest
import uk.co.beltebex.cipher.data.dto.FcmTokenRequest
import uk.co.beltebex.cipher.data.dto.ForgotPasswordRequest
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.data.dto.FriendRequestDto
import uk.co.beltebex.cipher.data.dto.Login2faRequest
import uk.co.beltebex.cipher.data.dto.LoginRequest
import uk.co.beltebex.cipher.data.dto.LoginResponse
import uk.co.beltebex.cipher.data.dto.LogoutRequest
import uk.co.beltebex.cipher.data.dto.MeResponse
import uk.co.beltebex.cipher.data.dto.NavSummaryResponse
import uk.co.beltebex.cipher.data.dto.PrekeyCountResponse
import uk.co.beltebex.cipher.data.dto.PrekeyRefill
import uk.co.beltebex.cipher.data.dto.ProfileUpdateRequest
import uk.co.beltebex.cipher.data.dto.PublicProfileDto
import uk.co.beltebex.cipher.data.dto.RefreshRequest
import uk.co.beltebex.cipher.data.dto.RegisterRequest
import uk.co.beltebex.cipher.data.dto.RegisterResponse
import uk.co.beltebex.cipher.data.dto.SendFriendRequestResult
import uk.co.beltebex.cipher.data.dto.TokenResponse
import uk.co.beltebex.cipher.data.dto.TwoFACodeRequest
import uk.co.beltebex.cipher.data.dto.TwoFAEnableResponse
import uk.co.beltebex.cipher.data.dto.TwoFASetupResponse
import uk.co.beltebex.cipher.data.dto.UserDevicesResponse
import uk.co.beltebex.cipher.data.dto.UserLookupResponse
import uk.co.beltebex.cipher.data.dto.UserPresenceResponse
import uk.co.beltebex.cipher.data.dto.VerifyEmailCodeRequest

private val random = SecureRandom()

internal fun newId(): String = UUID.randomUUID().toString()

internal fun newToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })

private fun newDigits(): String = "%06d".format(random.nextInt(1_000_000))

private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private fun State.newDiscoveryCode(): String {
    while (true) {
        val code = (1..16).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        if (accounts.values.none { it.discoveryCode == code }) return code
    }
}

private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { random.nextBytes(it) }): String {
    val spec = PBEKeySpec(password.toCharArray(), salt, 10_000, 256)
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    val b64 = Base64.getEncoder()
    return b64.encodeToString(salt) + ":" + b64.encodeToString(hash)
}

private fun passwordMatches(password: String, stored: String): Boolean =
    hashPassword(password, Base64.getDecoder().decode(stored.substringBefore(':'))) == stored

private fun normalizeEmail(email: String) = email.trim().lowercase()

// ── TOTP (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits) ──

private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

internal fun base32(bytes: ByteArray): String {
    val out = StringBuilder()
    var buffer = 0
    var bits = 0
    for (b in bytes) {
        buffer = (buffer shl 8) or (b.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            out.append(B32[(buffer shr (bits - 5)) and 31])
            bits -= 5
        }
    }
    if (bits > 0) out.append(B32[(buffer shl (5 - bits)) and 31])
    return out.toString()
}

internal fun base32Decode(text: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (c in text.uppercase().filter { it in B32 }) {
        buffer = (buffer shl 5) or B32.indexOf(c)
        bits += 5
        if (bits >= 8) {
            out.write((buffer shr (bits - 8)) and 0xff)
            bits -= 8
        }
    }
    return out.toByteArray()
}

/** The 6-digit code of a base32 [secret] at [timeMillis]. */
internal fun totp(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32Decode(secret), "HmacSHA1")) }
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
    val o = h.last().toInt() and 0xf
    val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
        ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return "%06d".format(bin % 1_000_000)
}

/** A code from one step either side of now is accepted, for clock drift. */
private fun totpMatches(secret: String, code: String): Boolean {
    val t = System.currentTimeMillis()
    return (-1..1).any { totp(secret, t + it * 30_000L) == code.trim() }
}

private fun normalizeBackup(code: String) = code.filter { it.isLetterOrDigit() }.lowercase()

/** A current TOTP code, or an unused backup code (used up here). */
private fun Account.secondFactor(code: String): Boolean {
    val secret = totpSecret ?: return false
    return totpMatches(secret, code) || backupCodes.remove(normalizeBackup(code))
}

// ── shared helpers ──

internal fun StandInServer.accountDto(a: Account) = AccountDto(
    id = a.id, display_name = a.displayName, discovery_code = a.discoveryCode, avatar_url = avatarUrl(a),
    email = a.email, email_verified = a.emailVerified, totp_enabled = a.totpSecret != null,
)

internal fun State.friendshipStatus(viewer: String, other: String): String? = when {
    viewer == other -> null
    areFriends(viewer, other) -> "friends"
    requests.values.any { it.from == viewer && it.to == other } -> "outgoing"
    requests.values.any { it.from == other && it.to == viewer } -> "incoming"
    else -> "none"
}

internal fun StandInServer.profile(viewer: String, a: Account) =
    PublicProfileDto(a.id, a.displayName, avatarUrl(a), state.friendshipStatus(viewer, a.id) ?: "self")

private fun StandInServer.mail(email: String, what: String, code: String) {
    state.lastCodes[email] = code
    println("[mail] to $email: your Cipher $what code is $code")
}

private fun StandInServer.sendVerification(a: Account) {
    val code = a.verifyCode ?: newDigits().also { a.verifyCode = it }
    mail(a.email, "verification", code)
}

private fun StandInServer.issue(accountId: String, deviceId: String): TokenResponse {
    val s = Session(newToken(), newToken(), accountId, deviceId, now().plusSeconds(accessTtlSeconds.toLong()))
    state.byAccess[s.accessToken] = s
    state.byRefresh[s.refreshToken] = s
    return TokenResponse(s.accessToken, s.refreshToken, "Bearer", accessTtlSeconds, deviceId, accountDto(state.accounts.getValue(accountId)))
}

/** Signs in on the device this install (client device id) already has, or on a new one. */
private fun StandInServer.signIn(a: Account, clientId: String?, deviceName: String?): LoginResponse {
    val device = clientId?.let { cid -> state.devicesOf(a.id).firstOrNull { it.clientId == cid } }
        ?: Device(newId(), a.id, clientId, deviceName).also { state.devices[it.id] = it }
    if (deviceName != null) device.name = deviceName
    return LoginResponse(session = issue(a.id, device.id))
}

private fun Call.lookupCode(code: String): Account? {
    val norm = code.filter { it.isLetterOrDigit() }.uppercase()
    return state.accounts.values.firstOrNull { it.discoveryCode == norm }
}

private fun Call.account(id: String): Account = state.accounts[id] ?: fail(404, "no such account")

private fun State.befriend(r: FriendRequest) {
    requests.remove(r.id)
    friendships += setOf(r.from, r.to)
}

internal fun StandInServer.accountRoutes() {
    // ── registration and sign-in (no bearer token) ──
    route("POST", "api/v1/auth/register", auth = false) {
        val b = body<RegisterRequest>()
        val email = normalizeEmail(b.email)
        if ('@' !in email || b.password.isEmpty() || b.display_name.isBlank()) fail(400, "email, password and name are required")
        val existing = state.accountByEmail(email)
        if (existing?.emailVerified == true) fail(409, "email already registered")
        val a = existing ?: Account(newId(), email, "", "", state.newDiscoveryCode()).also { state.accounts[it.id] = it }
        a.displayName = b.display_name.trim()
        a.passwordHash = hashPassword(b.password)
        sendVerification(a)
        json(RegisterResponse("verification_required", email))
    }
    route("POST", "api/v1/auth/email/verify-code", auth = false) {
        val b = body<VerifyEmailCodeRequest>()
        val a = state.accountByEmail(normalizeEmail(b.email)) ?: fail(400, "invalid code")
        if (a.verifyCode == null || a.verifyCode != b.code.trim()) fail(400, "invalid code")
        a.verifyCode = null
        a.emailVerified = true
        json(signIn(a, b.client_device_id, b.device_name))
    }
    route("POST", "api/v1/auth/email/resend", auth = false) {
        val a = state.accountByEmail(normalizeEmail(body<EmailResendRequest>().email))
        if (a != null && !a.emailVerified) sendVerification(a)
        ok()
    }
    route("POST", "api/v1/auth/password/forgot", auth = false) {
        // The app has no reset step yet; the code is printed all the same, as mail would carry it.
        state.accountByEmail(normalizeEmail(body<ForgotPasswordRequest>().email))?.let { mail(it.email, "password reset", newDigits()) }
        ok()
    }
    route("POST", "api/v1/auth/login", auth = false) {
        val b = body<LoginRequest>()
        val a = state.accountByEmail(normalizeEmail(b.email))
        if (a == null || !passwordMatches(b.password, a.passwordHash)) fail(401, "wrong email or password")
        when {
            !a.emailVerified -> {
                sendVerification(a)
                json(LoginResponse(verification_required = true))
            }
            a.totpSecret != null -> {
                val token = newToken()
                state.mfaTokens[token] = Triple(a.id, b.client_device_id, b.device_name)
                json(LoginResponse(mfa_required = true, mfa_token = token))
            }
            else -> json(signIn(a, b.client_device_id, b.device_name))
        }
    }
    route("POST", "api/v1/auth/login/2fa", auth = false) {
        val b = body<Login2faRequest>()
        val (accountId, clientId, name) = state.mfaTokens[b.mfa_token] ?: fail(401, "sign-in expired")
        val a = account(accountId)
        if (!a.secondFactor(b.code)) fail(401, "wrong code")
        state.mfaTokens.remove(b.mfa_token)
        json(signIn(a, b.client_device_id ?: clientId, name))
    }
    route("POST", "api/v1/auth/refresh", auth = false) {
        // Rotation: the old pair stops working; an unknown or revoked token is a 401 (sign-out).
        val old = state.byRefresh.remove(body<RefreshRequest>().refresh_token) ?: fail(401, "refresh token revoked")
        state.byAccess.remove(old.accessToken)
        json(issue(old.accountId, old.deviceId))
    }
    route("POST", "api/v1/auth/logout") {
        val s = state.byRefresh[body<LogoutRequest>().refresh_token]
        if (s != null && s.accountId == me.id) {
            state.byRefresh.remove(s.refreshToken)
            state.byAccess.remove(s.accessToken)
            // A signed-out install gets no more pushes.
            state.devices[s.deviceId]?.fcmToken = null
        }
        ok()
    }

    // ── 2FA ──
    route("POST", "api/v1/auth/2fa/setup") {
        if (me.totpSecret != null) fail(409, "2FA is already on")
        val secret = base32(ByteArray(20).also { random.nextBytes(it) })
        me.pendingTotp = secret
        val label = URLEncoder.encode("Cipher:${me.email}", "UTF-8").replace("+", "%20")
        json(TwoFASetupResponse(secret, "otpauth://totp/$label?secret=$secret&issuer=Cipher&algorithm=SHA1&digits=6&period=30"))
    }
    route("POST", "api/v1/auth/2fa/enable") {
        val secret = me.pendingTotp ?: fail(400, "call setup first")
        if (!totpMatches(secret, body<TwoFACodeRequest>().code)) fail(400, "wrong code")
        me.totpSecret = secret
        me.pendingTotp = null
        val codes = List(10) { base32(ByteArray(5).also { b -> random.nextBytes(b) }).lowercase().chunked(4).joinToString("-") }
        me.backupCodes.clear()
        me.backupCodes += codes.map(::normalizeBackup)
        json(TwoFAEnableResponse(codes))
    }
    route("POST", "api/v1/auth/2fa/disable") {
        if (!me.secondFactor(body<TwoFACodeRequest>().code)) fail(400, "wrong code")
        me.totpSecret = null
        me.backupCodes.clear()
        ok()
    }

    // ── account and profile ──
    route("GET", "api/v1/auth/me") {
        val devices = state.devicesOf(me.id).map {
            DeviceDto(it.id, it.name, it.createdAt.toString(), it.lastSeenAt?.toString(), it.keys != null)
        }
        json(MeResponse(accountDto(me), devices))
    }
    route("POST", "api/v1/auth/discovery-code/rotate") {
        me.discoveryCode = state.newDiscoveryCode()
        json(DiscoveryCodeResponse(me.discoveryCode))
    }
    route("PATCH", "api/v1/profile") {
        body<ProfileUpdateRequest>().display_name?.trim()?.takeIf { it.isNotEmpty() }?.let { me.displayName = it }
        json(accountDto(me))
    }
    route("PUT", "api/v1/profile/avatar") {
        me.avatar = file()
        me.avatarVersion++
        json(accountDto(me))
    }
    route("DELETE", "api/v1/profile/avatar") {
        me.avatar = null
        json(accountDto(me))
    }
    route("GET", "avatars/accounts/{id}", auth = false) {
        bytes(state.accounts[param("id")]?.avatar ?: fail(404, "no avatar"))
    }
    route("GET", "api/v1/users/lookup") {
        val a = lookupCode(query("code").orEmpty()) ?: fail(404, "no one matches that code")
        json(UserLookupResponse(a.id, a.displayName, a.discoveryCode))
    }
    route("GET", "api/v1/users/{id}/presence") {
        val devices = state.devicesOf(account(param("id")).id).map { DevicePresenceDto(it.id, it.sockets.isNotEmpty()) }
        json(UserPresenceResponse(param("id"), devices, devices.any { it.online }))
    }
    route("GET", "api/v1/users/{id}/devices") {
        // Each bundle hands out (and uses up) one one-time EC prekey and one Kyber prekey, falling
        // back to the last-resort Kyber key when the one-time ones run out.
        val bundles = state.devicesOf(account(param("id")).id).mapNotNull { d ->
            val k = d.keys ?: return@mapNotNull null
            DevicePrekeyBundleDto(
                d.id, k.registration_id, k.identity_key, k.signed_prekey_id, k.signed_prekey_public,
                k.signed_prekey_signature, d.oneTimePrekeys.removeFirstOrNull(),
                d.kyberPrekeys.removeFirstOrNull() ?: k.kyber_last_resort, k.protocol_version,
            )
        }
        json(UserDevicesResponse(param("id"), bundles))
    }

    // ── this device's keys and push token ──
    route("POST", "api/v1/devices/register") {
        val b = body<DeviceKeyRegistration>()
        val d = device
        d.keys = b
        d.oneTimePrekeys.clear()
        d.oneTimePrekeys += b.one_time_prekeys
        d.kyberPrekeys.clear()
        d.kyberPrekeys += b.one_time_kyber_prekeys
        b.fcm_token?.let { d.fcmToken = it }
        deviceChanged(me.id, d.id)
        ok()
    }
    route("GET", "api/v1/devices/prekeys/count") {
        json(PrekeyCountResponse(device.oneTimePrekeys.size, device.kyberPrekeys.size))
    }
    route("POST", "api/v1/devices/prekeys") {
        val b = body<PrekeyRefill>()
        device.oneTimePrekeys += b.one_time_prekeys
        device.kyberPrekeys += b.one_time_kyber_prekeys
        ok()
    }
    route("PUT", "api/v1/devices/fcm-token") {
        device.fcmToken = body<FcmTokenRequest>().fcm_token
        ok()
    }

    // ── friends ──
    route("GET", "api/v1/friends") {
        val friends = state.friendships.filter { me.id in it }.map { pair -> account(pair.first { it != me.id }) }
        jsonList(friends.sortedBy { it.displayName.lowercase() }.map { profile(me.id, it) })
    }
    route("GET", "api/v1/friends/requests/incoming") {
        jsonList(state.requests.values.filter { it.to == me.id }.map {
            FriendRequestDto(it.id, "incoming", it.createdAt.toString(), profile(me.id, account(it.from)))
        })
    }
    route("GET", "api/v1/friends/requests/outgoing") {
        jsonList(state.requests.values.filter { it.from == me.id }.map {
            FriendRequestDto(it.id, "outgoing", it.createdAt.toString(), profile(me.id, account(it.to)))
        })
    }
    route("POST", "api/v1/friends/requests") {
        val b = body<FriendRequestCreate>()
        val target = when {
            b.code != null -> lookupCode(b.code!!)
            b.account_id != null -> state.accounts[b.account_id]
            else -> fail(400, "code or account_id required")
        } ?: fail(404, "no one matches")
        if (target.id == me.id) fail(400, "you can't add yourself")
        if (state.areFriends(me.id, target.id) || state.requests.values.any { it.from == me.id && it.to == target.id }) {
            fail(409, "already friends or a request is pending")
        }
        // A request the other side already sent is accepted by asking back.
        val theirs = state.requests.values.firstOrNull { it.from == target.id && it.to == me.id }
        val status = if (theirs != null) {
            state.befriend(theirs)
            "accepted"
        } else {
            val r = FriendRequest(newId(), me.id, target.id)
            state.requests[r.id] = r
            push(target.id, mapOf("t" to "friend_req"))
            "pending"
        }
        json(SendFriendRequestResult(status, profile(me.id, target)))
    }
    route("POST", "api/v1/friends/requests/{id}/accept") {
        val r = state.requests[param("id")]?.takeIf { it.to == me.id } ?: fail(404, "no such request")
        state.befriend(r)
        json(profile(me.id, account(r.from)))
    }
    route("POST", "api/v1/friends/requests/{id}/reject") {
        val r = state.requests[param("id")]?.takeIf { it.to == me.id } ?: fail(404, "no such request")
        state.requests.remove(r.id)
        ok()
    }
    route("DELETE", "api/v1/friends/requests/{id}") {
        val r = state.requests[param("id")]?.takeIf { it.from == me.id } ?: fail(404, "no such request")
        state.requests.remove(r.id)
        ok()
    }
    route("DELETE", "api/v1/friends/{id}") {
        if (!state.friendships.remove(setOf(me.id, param("id")))) fail(404, "not friends")
        ok()
    }
    route("POST", "api/v1/friends/purge-mine") {
        state.friendships.removeAll { me.id in it }
        state.requests.values.removeAll { it.from == me.id || it.to == me.id }
        ok()
    }
    route("GET", "api/v1/nav-summary") {
        json(NavSummaryResponse(state.requests.values.count { it.to == me.id }))
    }
}
