/*
 * Opens the group conversation that the screen reports it has created.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.NewGroupScreen

@Composable
internal fun NewGroupContent(navController: NavHostController) {
    NewGroupScreen(
        onConversationCreated = { conversationId ->
            navController.navigate(Routes.conversation(conversationId)) {
                // Pops everything above conversations, which itself stays, so Back from the group
                // returns to the list.
                popUpTo("conversations")
            }
        },
    )
}
