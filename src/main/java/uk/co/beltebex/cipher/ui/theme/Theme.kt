/*
 * Builds the app's Material 3 theme from two fixed colour schemes and a composable that picks
 * between them by a ThemeMode setting. The dark scheme is assembled from the shared palette
 * constants, while the light scheme uses its own inline colours. The chosen scheme and the shared
 * typography wrap the given content, so anything composed inside reads its colours and type from
 * MaterialTheme.
 */
package uk.co.beltebex.cipher.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import uk.co.beltebex.cipher.settings.ThemeMode

private val CipherDarkColors: ColorScheme = darkColorScheme(
    primary = CipherPrimary,
    onPrimary = CipherOnPrimary,
    secondary = CipherSecondary,
    background = CipherBackground,
    surface = CipherSurface,
    onSurface = CipherOnSurface,
    surfaceVariant = CipherSurfaceVariant,
    onSurfaceVariant = CipherOnSurfaceVariant,
    error = CipherError,
    outline = CipherOutline,
)

/**
 * Roles not named here keep the library's own light defaults, as the dark scheme does for its
 * unnamed roles.
 */
private val CipherLightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF1D6FE0),
    onPrimary = Color.White,
    secondary = Color(0xFF2E9E72),
    background = Color(0xFFF6F8FA),
    surface = Color.White,
    onSurface = Color(0xFF161B22),
    surfaceVariant = Color(0xFFEDEFF2),
    onSurfaceVariant = Color(0xFF57606A),
    error = Color(0xFFD1242F),
    outline = Color(0xFFD0D7DE),
)

@Composable
fun CipherTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // SYSTEM follows the device's dark-mode setting; DARK and LIGHT force their scheme whatever
    // the device says.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }
    MaterialTheme(
        colorScheme = if (dark) CipherDarkColors else CipherLightColors,
        typography = CipherTypography,
        content = content,
    )
}
