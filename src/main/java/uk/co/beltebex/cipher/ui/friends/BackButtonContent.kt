/*
 * Draws an auto-mirrored back-arrow icon button that calls the supplied onBack lambda on each tap.
 */
package uk.co.beltebex.cipher.ui.friends

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The auto-mirrored icon flips direction in right-to-left layouts.
        IconButton(
            onClick = onBack,
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            },
            enabled = true,
        )
    }
}
