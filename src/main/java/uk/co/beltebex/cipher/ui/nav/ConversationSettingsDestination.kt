/*
 * Builds the settings screen for one conversation, reading its id from the back stack entry and
 * turning each screen action into a navigation call. Back pops one entry and leave unwinds to the
 * conversation list. The media, search and safety-number actions push routes built from the id.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.ConversationSettingsScreen

internal class ConversationSettingsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing argument becomes an empty string, not null, and that value is still passed to
        // the media, search and safety-number routes.
        val conversationId: String = entry.arguments?.getString("conversationId").orEmpty()
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Pops every entry above the conversations route but keeps that route on top, so leaving
        // lands on the list. If that route is not on the stack, nothing is popped.
        val onLeave: () -> Unit = remember(navController) {
            { navController.popBackStack("conversations", inclusive = false) }
        }
        // Keyed on the id as well, so a new id yields a new lambda rather than one that still
        // navigates with the old value.
        val onMedia: () -> Unit = remember(navController, conversationId) {
            { navController.navigate(Routes.chatMedia(conversationId)) }
        }
        val onSearch: () -> Unit = remember(navController, conversationId) {
            { navController.navigate(Routes.chatSearch(conversationId)) }
        }
        val onSafetyNumber: () -> Unit = remember(navController, conversationId) {
            {
                navController.navigate(
                    Routes.safetyNumber(conversationId)
                )
            }
        }
        ConversationSettingsScreen(
            onBack = onBack,
            onLeave = onLeave,
            onMedia = onMedia,
            onSafetyNumber = onSafetyNumber,
            onSearch = onSearch,
        )
    }
}
