/*
 * Builds the forgot-password screen, whose single callback pops one entry and returns to whichever
 * screen pushed it.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.auth.ForgotPasswordScreen

internal class ForgotPasswordDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Remembered so that recomposition passes the screen an unchanged lambda.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ForgotPasswordScreen(onBackToSignIn = onBack)
    }
}
