package uk.co.beltebex.cipher.auth

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the bearer token (when signed in) and a client marker header to every call. */
@Singleton
class AuthInterceptor @Inject constructor(
    private val tokenStore: TokenStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("X-Cipher-Client", "android")
        // header() replaces any existing value. When signed out, no Authorization header is sent
        // at all.
        tokenStore.accessToken?.let { request.header("Authorization", "Bearer $it") }
        return chain.proceed(request.build())
    }
}
