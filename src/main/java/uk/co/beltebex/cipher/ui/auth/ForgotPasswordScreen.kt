/*
 * Renders the password-reset request from view-model state. While the state is not sent, it shows
 * an email field and a send button. Once sent, it shows a fixed confirmation with a way back.
 * Edits and the submit go straight to the view model, and the screen holds no state of its own.
 * The top-bar arrow and the confirmation button both call the same onBackToSignIn.
 */
package uk.co.beltebex.cipher.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Ask for a reset email; once sent the form gives way to a confirmation. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(
    onBackToSignIn: () -> Unit,
    viewModel: ForgotPasswordViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below started, so updates arrive only while the
    // screen is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Reset password") },
                navigationIcon = {
                    IconButton(onClick = onBackToSignIn) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to sign in")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The sent flag replaces the whole form, so the email can no longer be edited after
            // the request is made.
            if (state.sent) {
                // The same wording whatever the server said, as the view model ignores the result.
                Text("If an account exists for ${state.email.trim()}, a reset link is on its way. Check your inbox.")
                Button(onClick = onBackToSignIn, modifier = Modifier.fillMaxWidth()) { Text("Back to sign in") }
            } else {
                Text("Enter your account's email and we'll send you a link to reset your password.")
                // The email keyboard type only changes the on-screen keyboard; nothing here checks
                // the text.
                OutlinedTextField(
                    value = state.email, onValueChange = viewModel::onEmail,
                    label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // Disabled while loading, so a second tap cannot fire another request; the label
                // below shows the same flag as progress.
                Button(onClick = viewModel::submit, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                    Text(if (state.loading) "Sending…" else "Send reset link")
                }
            }
        }
    }
}
