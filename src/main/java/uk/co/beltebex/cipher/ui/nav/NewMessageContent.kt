/*
 * Sends the new message screen to a chosen conversation or on to the group creation screen.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.NewMessageScreen

@Composable
internal fun NewMessageContent(navController: NavHostController) {
    NewMessageScreen(
        onOpenConversation = { conversationId ->
            navController.navigate(Routes.conversation(conversationId)) {
                // Clearing everything above conversations removes this screen, so Back from the
                // opened chat lands on the list.
                popUpTo("conversations")
            }
        },
        onCreateGroup = {
            navController.navigate("new_group")
        },
    )
}
