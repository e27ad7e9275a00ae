/*
 * Draws the sign-in, registration and two-factor steps from one view-model state and forwards each
 * edit and button press to the view model. Navigation follows state: an authenticated flag calls
 * onLoggedIn, and a verification email goes to onNeedVerify before the view model is told it was
 * handled. A pending MFA token replaces the whole form with the code step. Otherwise the
 * registering flag picks the sign-in or create-account variant, and both share the email and
 * password fields.
 */
package uk.co.beltebex.cipher.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Indexed directly by the strength score, so its five entries line up with scores 0 through 4.
 */
private val STRENGTH_LABELS = listOf("Too weak", "Weak", "Fair", "Good", "Strong")

/**
 * Sign in or register. A pending MFA token swaps the form for the code step; a verification
 * email from the view model is handed to [onNeedVerify] once and then consumed.
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onForgotPassword: () -> Unit,
    onNeedVerify: (email: String) -> Unit,
    viewModel: LoginViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the flag, so the callback fires when the flag changes to true and not on every
    // recomposition.
    LaunchedEffect(state.authenticated) { if (state.authenticated) onLoggedIn() }
    LaunchedEffect(state.verificationEmail) {
        // onNeedVerify runs before consumeVerification, so navigation is requested before the view
        // model learns the email was handled.
        state.verificationEmail?.let { onNeedVerify(it); viewModel.consumeVerification() }
    }

    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Cipher", style = MaterialTheme.typography.headlineMedium)
            // With an MFA token in state the email and password fields are not shown; only the
            // code field and Verify appear.
            if (state.mfaToken != null) {
                Text("Two-factor authentication", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Enter the code from your authenticator app, or one of your backup codes.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = state.mfaCode, onValueChange = viewModel::onMfaCode,
                    label = { Text("Code") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Disabled during loading, so taps are ignored while a request is pending.
                Button(onClick = viewModel::submitMfa, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                    Text("Verify")
                }
            } else {
                Text(if (state.registering) "Create an account" else "Sign in", style = MaterialTheme.typography.titleMedium)
                // The display-name field appears only in registration mode.
                if (state.registering) {
                    OutlinedTextField(
                        value = state.displayName, onValueChange = viewModel::onDisplayName,
                        label = { Text("Display name") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                }
                OutlinedTextField(
                    value = state.email, onValueChange = viewModel::onEmail,
                    label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                OutlinedTextField(
                    value = state.password, onValueChange = viewModel::onPassword,
                    label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // The meter reads the 0..4 score the view model keeps for every password edit.
                if (state.registering && state.password.isNotEmpty()) {
                    // Progress is the score over 4: a score of 2 fills half the bar, and scores 0
                    // and 1 draw it in the error colour.
                    LinearProgressIndicator(
                        progress = { state.passwordStrength / 4f },
                        modifier = Modifier.fillMaxWidth(),
                        color = if (state.passwordStrength < 2) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    )
                    Text("Password strength: ${STRENGTH_LABELS[state.passwordStrength]}", style = MaterialTheme.typography.bodySmall)
                }
                // One button serves both modes, choosing the view-model function from the
                // registering flag at each recomposition.
                Button(
                    onClick = if (state.registering) viewModel::register else viewModel::login,
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (state.registering) "Create account" else "Sign in") }
                // Password reset is offered only in sign-in mode.
                if (!state.registering) TextButton(onClick = onForgotPassword) { Text("Forgot password?") }
                // Passes the inverse of the current flag, so each tap switches to the other mode.
                TextButton(onClick = { viewModel.setRegistering(!state.registering) }) {
                    Text(if (state.registering) "Already have an account? Sign in" else "New to Cipher? Create an account")
                }
            }
            // The spinner and error sit outside the MFA branch, so they show on the code step as
            // well as on the form.
            if (state.loading) CircularProgressIndicator()
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
