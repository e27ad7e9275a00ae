/*
 * Drives the email-verification step from view-model state: code entry, verify, resend and a way
 * back to sign-in. A verified flag moves on through onContinue. The top-bar arrow, the bottom
 * button and system back all go through one lambda. That lambda cancels the pending verification
 * before navigating.
 */
package uk.co.beltebex.cipher.ui.auth

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Enter the emailed 6-digit code. Leaving for sign-in, by the button or system back, abandons the
 * pending verification so a later cold start doesn't reopen it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VerifyEmailScreen(
    onContinue: () -> Unit,
    onBackToSignIn: () -> Unit,
    viewModel: VerifyEmailViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the flag, so onContinue fires once when verification succeeds, not on each
    // recomposition.
    LaunchedEffect(state.verified) { if (state.verified) onContinue() }
    // The cancel comes first, while this screen and its view model are still active, and
    // navigation follows.
    val back = { viewModel.cancelPending(); onBackToSignIn() }
    // Intercepts system back so it takes the same cancel-then-navigate path as the buttons instead
    // of only popping the screen.
    BackHandler(onBack = back)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Verify your email") },
                navigationIcon = {
                    IconButton(onClick = back) {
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
            // The digit count comes from the state class's constant, so this text follows any
            // change to the code length.
            Text("We sent a ${VerifyEmailUiState.CODE_LENGTH}-digit code to ${state.email}.")
            // The field always shows state.code, so what it holds is up to onCodeChange;
            // NumberPassword asks for a digit keyboard.
            OutlinedTextField(
                value = state.code, onValueChange = viewModel::onCodeChange,
                label = { Text("Verification code") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            // canSubmit is computed in the state, so the rule for when Verify is allowed is kept
            // there and not here.
            Button(onClick = viewModel::verify, enabled = state.canSubmit, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.verifying) "Verifying…" else "Verify")
            }
            // Resend is disabled only while a resend is being sent, whatever the verifying flag
            // says.
            TextButton(onClick = viewModel::resend, enabled = !state.sending) {
                Text(if (state.sending) "Sending…" else "Resend code")
            }
            if (state.resent) Text("A new code is on its way.", style = MaterialTheme.typography.bodySmall)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            TextButton(onClick = back) { Text("Back to sign in") }
        }
    }
}
