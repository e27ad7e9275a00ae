package uk.co.beltebex.cipher.di

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import uk.co.beltebex.cipher.BuildConfig
import uk.co.beltebex.cipher.auth.AuthInterceptor
import uk.co.beltebex.cipher.auth.TokenAuthenticator
import uk.co.beltebex.cipher.core.AppConfig
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.messaging.crypto.KeyValueBackend
import uk.co.beltebex.cipher.messaging.crypto.SharedPreferencesBackend

/**
 * Networking and key storage. "plain" is for calls made without a session (refresh, updates, the
 * WebSocket); "authed" adds the bearer token and refreshes it on 401.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /** Headers and bodies carry tokens and keys, so only request lines are logged, in debug builds. */
    @Provides
    @Singleton
    fun logging(): HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
    }

    @Provides
    @Singleton
    @Named("plain")
    fun plainClient(logging: HttpLoggingInterceptor): OkHttpClient =
        OkHttpClient.Builder().addInterceptor(logging).build()

    @Provides
    @Singleton
    @Named("authed")
    fun authedClient(
        logging: HttpLoggingInterceptor,
        authInterceptor: AuthInterceptor,
        tokenAuthenticator: TokenAuthenticator,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .authenticator(tokenAuthenticator)
        .addInterceptor(logging)
        .build()

    /** The checked-in *JsonAdapter classes are found by name for every @JsonClass type. */
    @Provides
    @Singleton
    fun moshi(): Moshi = Moshi.Builder().build()

    @Provides
    @Singleton
    @Named("plain")
    fun plainRetrofit(@Named("plain") client: OkHttpClient, moshi: Moshi): Retrofit = retrofit(client, moshi)

    @Provides
    @Singleton
    @Named("authed")
    fun authedRetrofit(@Named("authed") client: OkHttpClient, moshi: Moshi): Retrofit = retrofit(client, moshi)

    @Provides
    @Singleton
    @Named("plain")
    fun plainApi(@Named("plain") retrofit: Retrofit): CipherApi = retrofit.create(CipherApi::class.java)

    @Provides
    @Singleton
    fun cipherApi(@Named("authed") retrofit: Retrofit): CipherApi = retrofit.create(CipherApi::class.java)

    /** The Signal store holds the identity private key and sessions: encrypted at rest like the tokens. */
    @Provides
    @Singleton
    fun signalStoreBackend(@ApplicationContext context: Context): KeyValueBackend = SharedPreferencesBackend(
        EncryptedSharedPreferences.create(
            context,
            "cipher_signal_store",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ),
    )

    /** Retrofit needs the base URL to end in "/"; the API paths are relative to it. */
    private fun retrofit(client: OkHttpClient, moshi: Moshi): Retrofit = Retrofit.Builder()
        .baseUrl(AppConfig.baseUrl.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
