/*
 * Keeps the theme choice in private shared preferences and mirrors it in a StateFlow. Observers
 * get the stored value at start and each new value as it is set.
 */
package uk.co.beltebex.cipher.settings

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** App preferences that aren't secret, kept across restarts. */
@Singleton
class SettingsStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("cipher_settings", Context.MODE_PRIVATE)

    /**
     * A missing key makes the !! throw and an unknown name makes valueOf throw; runCatching turns
     * both into SYSTEM.
     */
    private val _themeMode = MutableStateFlow(
        runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, null)!!) }.getOrDefault(ThemeMode.SYSTEM),
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode

    fun setThemeMode(mode: ThemeMode) {
        // apply writes in the background, while the flow below is updated at once.
        prefs.edit().putString(KEY_THEME, mode.name).apply()
        _themeMode.value = mode
    }

    private companion object {
        const val KEY_THEME = "theme_mode"
    }
}
