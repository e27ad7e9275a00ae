/*
 * Reads the conversation id from the back stack entry and wires the detail screen's back, settings
 * and P2P actions to navigation, with the last two opening routes built from that id.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.messaging.ConversationDetailScreen

@Composable
internal fun ConversationDetailContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing argument falls back to an empty id, which the settings and P2P routes still
    // receive.
    val conversationId = backStackEntry.arguments?.getString("conversationId") ?: ""
    ConversationDetailScreen(
        onBack = { navController.popBackStack() },
        onSettings = {
            navController.navigate(Routes.conversationSettings(conversationId))
        },
        onOpenP2p = {
            navController.navigate(Routes.p2p(conversationId))
        },
    )
}
