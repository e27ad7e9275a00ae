package uk.co.beltebex.cipher.ui.lock

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** What the device offers: a sensor at all, and one with a fingerprint or face enrolled. */
data class BiometricCapability(val hasHardware: Boolean, val ready: Boolean)

@Composable
fun rememberBiometricCapability(): BiometricCapability {
    val context = LocalContext.current
    return remember {
        // Class-3 biometrics can be asked for from Android 11 on; older devices get the lock alone.
        val result = context.getSystemService(BiometricManager::class.java)
            ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            ?: BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        BiometricCapability(
            hasHardware = result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE &&
                result != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            ready = result == BiometricManager.BIOMETRIC_SUCCESS,
        )
    }
}

/**
 * Shows the system biometric prompt and calls the given onSuccess when it passes; null when the
 * device can't authenticate. A cancel or error leaves the lock panel as it was.
 */
@Composable
fun rememberBiometricAuthenticator(reason: String): ((onSuccess: () -> Unit) -> Unit)? {
    val context = LocalContext.current
    val capability = rememberBiometricCapability()
    if (!capability.ready) return null
    return remember(reason) {
        { onSuccess ->
            BiometricPrompt.Builder(context)
                .setTitle("Unlock Cipher")
                .setSubtitle(reason)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButton("Cancel", context.mainExecutor) { _, _ -> }
                .build()
                .authenticate(CancellationSignal(), context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                })
        }
    }
}
