/*
 * Compose screen that shows the state of NewMessageViewModel and sends user input back to it.
 * Typed text goes to onCode, scanned QR text goes to onScanned, and the main button calls resolve
 * and then, once a name has been resolved, start. When the state gains a startedConversationId,
 * the screen passes it to the caller's navigation callback. The group option leaves through
 * onCreateGroup without touching the model.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * "Start a new message": look someone up by their discovery code, typed out or scanned
 * from a QR code, then start a chat with them; or go on to create a group instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewMessageScreen(
    onOpenConversation: (String) -> Unit,
    onCreateGroup: () -> Unit,
    model: NewMessageViewModel = hiltViewModel(),
) {
    // The state is collected only while the lifecycle is at least STARTED, and each new state
    // value recomposes the screen below.
    val state by model.state.collectAsStateWithLifecycle()

    // Keyed on the conversation id, so onOpenConversation runs once per new id, not on every recomposition.
    // While the id is null nothing happens, and the same id set again does not fire a second time.
    LaunchedEffect(state.startedConversationId) {
        state.startedConversationId?.let(onOpenConversation)
    }

    // The launcher is registered during composition and kept across recompositions. contents is
    // null when the user cancels the scanner, so onScanned only ever receives a decoded string.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(model::onScanned)
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("New message") }) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "Add someone by their discovery code, or scan their QR.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the field whatever width the scan button leaves free in the
                // row.
                OutlinedTextField(
                    value = state.code,
                    onValueChange = model::onCode,
                    modifier = Modifier.weight(1f),
                    label = { Text("Discovery code") },
                    singleLine = true,
                )
                // Padding of 4 dp on every side of an empty Spacer makes an 8 dp gap between the
                // field and the button.
                Spacer(Modifier.padding(4.dp))
                OutlinedButton(onClick = {
                    val options = ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    scanLauncher.launch(options)
                }) { Text("Scan QR") }
            }

            // The spacer sits inside the let, so no gap is added when there is no error.
            state.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.height(16.dp))

            // Copying into a local lets the null check smart-cast, and the text and the branch
            // both read that one value.
            val resolved = state.resolvedName
            if (resolved != null) {
                Text("Start a chat with $resolved?", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // Once a name is resolved, this button replaces Find person, and the loading flag
                // stops repeated taps while a request is in flight.
                Button(
                    onClick = model::start,
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Start chat") }
            } else {
                // isNotBlank keeps the button disabled for an empty or whitespace-only code such
                // as three spaces.
                Button(
                    onClick = model::resolve,
                    enabled = !state.loading && state.code.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Find person") }
            }

            Spacer(Modifier.height(24.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            // This path calls the caller's callback directly and does not go through the view
            // model.
            TextButton(onClick = onCreateGroup, modifier = Modifier.fillMaxWidth()) {
                Text("New group (add several people)")
            }
        }
    }
}
