/*
 * Shows the chat media screen and pops back to the previous destination when it asks to go back.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.ChatMediaScreen

@Composable
internal fun ChatMediaContent(navController: NavHostController) {
    ChatMediaScreen(
        onBack = { navController.popBackStack() },
    )
}
