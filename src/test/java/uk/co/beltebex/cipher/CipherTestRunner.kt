package uk.co.beltebex.cipher

import org.robolectric.RobolectricTestRunner
import stubs.keystore.StandInAndroidKeyStore

/** Robolectric with the device's key store stand-in, registered before the app is created. */
class CipherTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StandInAndroidKeyStore.install()
    }
}
