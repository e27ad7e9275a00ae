package uk.co.beltebex.cipher.car

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.security.LockManager
import uk.co.beltebex.cipher.security.LockStore

/** The app singletons the car screens use; the car host creates the screens, not Hilt. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface CarEntryPoint {
    fun messaging(): MessagingManager
    fun api(): CipherApi
    fun repository(): CipherRepository
    fun tokenStore(): TokenStore
    fun lockManager(): LockManager
    fun lockStore(): LockStore
}
