/*
 * Draws the profile settings from ProfileViewModel's state and routes each action to the view
 * model: changing or removing the photo, editing and saving the display name, and regenerating the
 * discovery code. A photo change takes three steps: the system picker returns a uri,
 * onAvatarPicked places it in pendingAvatarUri, and while that is set the cropper dialog shows
 * until it calls onAvatarCropped or onCropCancelled. The saving flag disables the Save, photo and
 * regenerate buttons. savedAt drives a one-off toast. Sharing the code builds its intent here,
 * without going through the view model.
 */
package uk.co.beltebex.cipher.ui.profile

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import uk.co.beltebex.cipher.core.DiscoveryCode
import uk.co.beltebex.cipher.ui.common.AvatarCropperDialog
import uk.co.beltebex.cipher.ui.common.QrImage

/**
 * The profile tab of Settings: photo, display name, email, and the discovery code friends add
 * you with (as text, QR and a share link). A picked photo goes through the cropper before upload.
 */
@Composable
fun ProfileTab(
    onOpenFriends: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This context is used both for the saved toast and to start the share chooser.
    val context = LocalContext.current
    // GetContent returns null when the picker is cancelled; only a real uri opens the cropper.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::onAvatarPicked)
    }
    // The dialog is part of the composition only while pendingAvatarUri is non-null, so it stays
    // open across recompositions until the view model clears that field.
    state.pendingAvatarUri?.let { uri ->
        AvatarCropperDialog(imageUri = uri, onCancel = viewModel::onCropCancelled, onCropped = viewModel::onAvatarCropped)
    }
    // savedAt rises on every successful save, so each save is confirmed once.
    LaunchedEffect(state.savedAt) {
        // The check skips a savedAt of 0, so opening the tab shows no toast and only a later save
        // does.
        if (state.savedAt > 0) Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The circle clip covers both the photo and the placeholder icon; ContentScale.Crop fills
        // the 96 dp circle instead of letterboxing a photo that is not square.
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (state.avatarUrl != null) {
                AsyncImage(state.avatarUrl, "Profile photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.Person, contentDescription = "No profile photo", Modifier.size(48.dp))
            }
        }
        Row {
            TextButton(onClick = { picker.launch("image/*") }, enabled = !state.saving) { Text("Change photo") }
            if (state.avatarUrl != null) {
                // Remove is offered only when there is a photo URL to remove.
                TextButton(onClick = viewModel::removeAvatar, enabled = !state.saving) { Text("Remove photo") }
            }
        }
        state.avatarNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        OutlinedTextField(
            value = state.displayName, onValueChange = viewModel::onDisplayName,
            label = { Text("Display name") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // Typing only updates state through onDisplayName; nothing is sent until this button calls
        // save.
        Button(onClick = viewModel::save, enabled = !state.saving, modifier = Modifier.fillMaxWidth()) { Text("Save") }
        Text(state.email, style = MaterialTheme.typography.bodyLarge)
        // The wording and the colour switch on the same flag, so an unverified email shows in the
        // error colour.
        Text(
            if (state.emailVerified) "Email verified" else "Email not verified",
            style = MaterialTheme.typography.bodySmall,
            color = if (state.emailVerified) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
        )

        // An empty code hides the whole card, including the share action.
        if (state.discoveryCode.isNotEmpty()) {
            // The shared text wraps DiscoveryCode.shareUri, the same link the card's QR encodes,
            // and is offered through a chooser rather than one fixed app.
            DiscoveryCodeCard(
                code = state.discoveryCode,
                saving = state.saving,
                onShare = {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Add me on Cipher: ${DiscoveryCode.shareUri(state.discoveryCode)}")
                    context.startActivity(Intent.createChooser(send, "Share your code"))
                },
                onRegenerate = viewModel::rotateDiscoveryCode,
            )
        }
        OutlinedButton(onClick = onOpenFriends, modifier = Modifier.fillMaxWidth()) { Text("Friends") }
        // Errors show at the foot of the column, below every control that can cause them.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The code grouped for reading, its add-friend link as a QR, and share/regenerate actions. */
@Composable
private fun DiscoveryCodeCard(code: String, saving: Boolean, onShare: () -> Unit, onRegenerate: () -> Unit) {
    // Lays out the heading, grouped code, QR and actions; the card only raises onShare and
    // onRegenerate and changes nothing itself.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Your discovery code", style = MaterialTheme.typography.titleMedium)
            Text(
                "Friends can add you by scanning this QR or entering the code.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Grouping applies only to this text; the QR and the share link both take the raw code
            // through shareUri.
            Text(DiscoveryCode.formatGrouped(code), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleLarge)
            // The QR encodes the share link, not the bare code.
            QrImage(DiscoveryCode.shareUri(code), "Discovery code QR", Modifier.size(200.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onShare) { Text("Share") }
                // Share stays enabled while saving because it only reads the current code;
                // regenerating writes, so it waits.
                OutlinedButton(onClick = onRegenerate, enabled = !saving) { Text("Regenerate code") }
            }
        }
    }
}
