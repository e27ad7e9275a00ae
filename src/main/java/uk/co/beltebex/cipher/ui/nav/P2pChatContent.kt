/*
 * Reads the conversation id from the back stack entry and lets the P2P chat screen either go back
 * or switch to the relay conversation for the same id.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.P2pChatScreen

@Composable
internal fun P2pChatContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // An absent argument yields an empty id, which is used unchanged in the relay route.
    val conversationId = backStackEntry.arguments?.getString("conversationId") ?: ""
    P2pChatScreen(
        onBack = { navController.popBackStack() },
        onSwitchToRelay = {
            // Replace the P2P screen with the regular conversation screen
            navController.popBackStack()
            navController.navigate(Routes.conversation(conversationId))
        },
    )
}
