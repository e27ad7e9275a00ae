/*
 * Builds the conversation list screen and maps its five actions to navigation calls. Each call
 * pushes a new entry onto the back stack without popping anything, so back from any of them
 * returns here. Conversation and new-message routes come from Routes, while settings, archived and
 * friends use fixed route strings.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.ConversationsScreen

internal class ConversationsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The screen supplies the id at click time, so this lambda needs no key beyond the
        // controller.
        val onOpenConversation: (String) -> Unit = remember(navController) {
            { id -> navController.navigate(Routes.conversation(id)) }
        }
        val onNewMessage: () -> Unit = remember(navController) {
            { navController.navigate(Routes.newMessage()) }
        }
        val onSettings: () -> Unit = remember(navController) {
            { navController.navigate("settings") }
        }
        val onArchived: () -> Unit = remember(navController) {
            { navController.navigate("archived") }
        }
        val onFriends: () -> Unit = remember(navController) {
            { navController.navigate("friends") }
        }
        ConversationsScreen(
            onOpenConversation = onOpenConversation,
            onNewMessage = onNewMessage,
            onOpenSettings = onSettings,
            onOpenArchived = onArchived,
            onOpenFriends = onFriends,
        )
    }
}
