/*
 * Turns the login screen's outcomes into navigation: success opens the conversations list, and the
 * other callbacks open password recovery or email verification.
 */
package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import uk.co.beltebex.cipher.ui.auth.LoginScreen

@Composable
internal fun LoginContent(navController: NavHostController) {
    LoginScreen(
        onLoggedIn = {
            navController.navigate("conversations") {
                // Dropping login from the back stack keeps Back on conversations from returning
                // here.
                popUpTo("login") { inclusive = true }
            }
        },
        onForgotPassword = {
            navController.navigate("forgot_password")
        },
        onNeedVerify = { email ->
            navController.navigate(Routes.verifyEmail(email))
        },
    )
}
