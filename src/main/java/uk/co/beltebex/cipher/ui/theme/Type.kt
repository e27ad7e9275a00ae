package uk.co.beltebex.cipher.ui.theme

import androidx.compose.material3.Typography

/** Material 3 type scale; the colour schemes carry the app's look, so the defaults stay. */
val CipherTypography = Typography()
