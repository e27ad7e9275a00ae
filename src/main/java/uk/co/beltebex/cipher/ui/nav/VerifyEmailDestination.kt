/*
 * Builds the email verification screen, whose two exits both unwind to the login entry.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.auth.VerifyEmailScreen

internal class VerifyEmailDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onContinue: () -> Unit = remember(navController) {
            {
                navController.navigate("conversations") {
                    // Inclusive removes login and every entry above it, including this screen, so
                    // back from the list does not return to sign-in.
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        // Keeps login on top. With login, another screen and this one stacked, back removes the
        // last two entries.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack("login", inclusive = false) }
        }
        VerifyEmailScreen(
            onContinue = onContinue,
            onBackToSignIn = onBack,
        )
    }
}
