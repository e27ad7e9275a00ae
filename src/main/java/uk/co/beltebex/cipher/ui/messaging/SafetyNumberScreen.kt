/*
 * Shows SafetyNumberViewModel's state as one scrolling column: a progress bar while loading, an
 * instruction once the peer's name is known, any error with a retry, and one card per entry in
 * peers. Each card's actions send that card's deviceId back to the view model, either to accept a
 * changed code or to set the verified flag. The screen then redraws from the state those calls
 * produce and keeps nothing itself. Back navigation is left to the caller's onBack.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** One card per peer device: its safety number, a verified switch, and accepting a changed code. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyNumberScreen(
    onBack: () -> Unit,
    model: SafetyNumberViewModel = hiltViewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Safety numbers") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The bar is shown above the content instead of replacing it, so cards already in
            // state stay visible during a refresh.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // An empty name hides the instruction, since the sentence would otherwise read "with
            // in person".
            if (state.peerName.isNotEmpty()) {
                Text(
                    "Compare these numbers with ${state.peerName} in person or on a call. " +
                        "If they match, mark the device verified.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Retry calls refresh; the error text stays on screen until the view model clears it
            // from state.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::refresh) { Text("Retry") }
            }
            // This hint is hidden while loading, so it does not flash up before the first load
            // finishes.
            if (state.noSessionYet && !state.loading) {
                Text("No secure session yet. Send a message first, then check again.")
            }
            // Cards are plain children of a scrolling Column, so every peer's card is composed at
            // once rather than lazily.
            state.peers.forEach { peer ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(peer.deviceLabel, style = MaterialTheme.typography.titleSmall)
                        // Monospace keeps each digit in a fixed-width column, so the two people
                        // can compare the numbers position by position.
                        Text(peer.safetyNumber, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
                        // The accept button appears only for a device whose code changed after it
                        // was verified; acceptChange receives just that device's id.
                        if (peer.changedSinceVerified) {
                            Text(
                                "This device's security code has changed.",
                                color = MaterialTheme.colorScheme.error,
                            )
                            Button(onClick = { model.acceptChange(peer.deviceId) }) { Text("Accept new code") }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Verified", modifier = Modifier.weight(1f))
                            // The switch passes its new checked value, so setVerified gets an
                            // explicit true or false with the device id rather than a toggle.
                            Switch(checked = peer.verified, onCheckedChange = { model.setVerified(peer.deviceId, it) })
                        }
                    }
                }
            }
        }
    }
}
