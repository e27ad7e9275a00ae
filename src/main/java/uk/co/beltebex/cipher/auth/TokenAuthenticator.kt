package uk.co.beltebex.cipher.auth

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.dto.RefreshRequest

/**
 * On a 401 from an authenticated call, refresh the access token and retry once.
 * Concurrent 401s are serialised; if another call has already replaced the token,
 * that token is reused instead of refreshing again.
 *
 * Uses the *plain* API (@Named("plain")) for the refresh call.
 */
@Singleton
class TokenAuthenticator @Inject constructor(
    private val tokenStore: TokenStore,
    @param:Named("plain") private val plainApi: Provider<CipherApi>,
    private val sessionEvents: SessionEvents,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // A 401 on an already-retried request ends the cycle, so OkHttp returns it to the caller
        // instead of looping.
        if (response.request.header("X-Cipher-Retry") != null) return null
        if (tokenStore.refreshToken == null) return null

        synchronized(this) {
            val currentAccess = tokenStore.accessToken
            // Refresh only if the failed request carried the token still stored. If the stored
            // token differs, another call has already refreshed it.
            val needsRefresh = currentAccess == null ||
                response.request.header("Authorization") == "Bearer $currentAccess"
            val newAccess: String? = if (needsRefresh) {
                val refresh = tokenStore.refreshToken ?: return null
                try {
                    // This blocks the OkHttp thread. The plain API is used so this call cannot
                    // re-enter this authenticator.
                    val tokens = runBlocking {
                        plainApi.get().refresh(RefreshRequest(refresh))
                    }
                    tokenStore.save(
                        tokens.access_token, tokens.refresh_token, tokens.device_id,
                        tokens.account.display_name ?: "", tokens.account.id,
                    )
                    tokens.access_token
                } catch (e: HttpException) {
                    // Only 401 or 403 ends the session. Other HTTP errors and network failures
                    // below keep the tokens, so a later call can try again.
                    if (e.code() == 401 || e.code() == 403) {
                        // The session can no longer be refreshed: sign out app-wide.
                        tokenStore.clear()
                        sessionEvents.notifySignedOut()
                    }
                    null
                } catch (e: Exception) {
                    null
                }
            } else {
                currentAccess
            }

            // Returning null hands the original 401 back to the caller.
            newAccess ?: return null
            return response.request.newBuilder()
                .header("Authorization", "Bearer $newAccess")
                .header("X-Cipher-Retry", "1")          // never retry the retry
                .build()
        }
    }
}
