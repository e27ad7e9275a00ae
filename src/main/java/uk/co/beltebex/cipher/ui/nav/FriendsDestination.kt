/*
 * Wraps the friends screen as a navigation destination whose callbacks drive the
 * NavHostController: back pops the stack, and opening a conversation pushes
 * Routes.conversation(id).
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.friends.FriendsScreen

/** Contacts / friends; opening a contact navigates to its conversation. */
internal class FriendsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Neither scope nor entry is read; only these two callbacks reach the screen.
        FriendsScreen(
            onBack = { navController.popBackStack() },
            onOpenConversation = { conversationId -> navController.navigate(Routes.conversation(conversationId)) },
        )
    }
}
