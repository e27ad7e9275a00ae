/*
 * Builds the archived conversations screen inside a navigation graph, wiring it to open a
 * conversation by pushing that conversation's route or to go back by popping the back stack.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.ArchivedConversationsScreen

internal class ArchivedConversationsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Keyed only on the controller, so recomposition hands the screen the same lambda, and the
        // id is read only when the screen calls it.
        val onOpenConversation: (String) -> Unit = remember(navController) {
            { id -> navController.navigate(Routes.conversation(id)) }
        }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ArchivedConversationsScreen(
            onOpenConversation = onOpenConversation,
            onBack = onBack,
        )
    }
}
