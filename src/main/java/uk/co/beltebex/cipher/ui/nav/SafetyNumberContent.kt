/*
 * Shows the safety number screen and pops back to the previous destination when it asks to go
 * back.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.SafetyNumberScreen

@Composable
internal fun SafetyNumberContent(navController: NavHostController) {
    SafetyNumberScreen(
        onBack = { navController.popBackStack() },
    )
}
