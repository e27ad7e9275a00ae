package uk.co.beltebex.cipher.car

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** Android Auto entry: the head unit binds this service and asks its session for the first screen. */
class CipherCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }

    override fun onCreateSession(): Session = CipherCarSession()
}

/** Signed out: the sign-in prompt; phone app locked: the locked screen; else the conversations. */
class CipherCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        val deps = carDeps(carContext)
        return when {
            !deps.tokenStore().isLoggedIn() -> SignInPromptScreen(carContext)
            isLocked(deps) -> LockedScreen(carContext)
            else -> ConversationListScreen(carContext)
        }
    }
}
