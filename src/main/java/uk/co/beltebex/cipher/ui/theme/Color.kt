/*
 * Fixed colour constants for the app theme, passed by role into the dark Material colour scheme;
 * the light scheme defines its own colours inline instead.
 */
package uk.co.beltebex.cipher.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette: near-black base with a cool blue accent.
val CipherBackground = Color(0xFF0E1116)
val CipherSurface = Color(0xFF161B22)
val CipherSurfaceVariant = Color(0xFF21262D)
val CipherPrimary = Color(0xFF4C9FFF)
val CipherOnPrimary = Color(0xFF04121F)
val CipherSecondary = Color(0xFF3FB98A)
val CipherOnSurface = Color(0xFFE6EDF3)
val CipherOnSurfaceVariant = Color(0xFF9DA7B3)
val CipherError = Color(0xFFF85149)
val CipherOutline = Color(0xFF30363D)
