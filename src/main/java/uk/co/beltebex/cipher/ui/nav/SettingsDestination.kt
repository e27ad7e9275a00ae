/*
 * Builds the app settings screen with three exits: popping back, opening the friends route, and
 * logging out. Logout pushes the login route with a popUpTo option on that same navigate call, so
 * the popping and the push happen as one navigation step.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.settings.SettingsScreen

internal class SettingsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onLogout: () -> Unit = remember(navController) {
            {
                navController.navigate("login") {
                    // Clear the whole back stack
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        // Pushes friends on top of settings, so back from friends returns here.
        val onFriends: () -> Unit = remember(navController) {
            { navController.navigate("friends") }
        }
        SettingsScreen(
            onBack = onBack,
            onLogout = onLogout,
            onOpenFriends = onFriends,
        )
    }
}
