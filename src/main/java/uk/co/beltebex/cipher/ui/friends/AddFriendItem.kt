/*
 * Renders the add-friend block of a list by reading fields of FriendsUiState and sending user
 * actions to FriendsViewModel. Typing calls onAddInput, the search button calls resolveAdd, and
 * the scan button starts a QR-only scan through the launcher passed in. The scan result goes to
 * whatever callback that launcher was registered with. The confirm button, status line and error
 * line each appear only while their state field is non-null. Setting or clearing addTitle,
 * pendingMessage and addError therefore decides which of these parts exist.
 */
package uk.co.beltebex.cipher.ui.friends

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Emits the add-friend section: a discovery-code field with lookup and QR-scan buttons, then a
 * send-request button, a status message and an error. Every piece reads state.value during
 * composition, so the section redraws whenever the state changes.
 */
class AddFriendItem(
    private val viewModel: FriendsViewModel,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val state: State<FriendsUiState>,
) {
    /**
     * Called as the body of a lazy list item; each read of state.value below makes this composable
     * a reader, so any new FriendsUiState recomposes it.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This spacer and the one at the end put 8 dp between the section and neighbouring list
        // items.
        Spacer(
            modifier = Modifier.size(8.dp),
        )

        // The field's weight(1f) gives it whatever width the two icon buttons leave in the row.
        // The lookup button is disabled while busy is true; the scan button stays enabled at all
        // times.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            content = {
                OutlinedTextField(
                    value = state.value.addInput,
                    onValueChange = viewModel::onAddInput,
                    modifier = Modifier.weight(1.0f),
                    enabled = true,
                    readOnly = false,
                    label = { Text(text = "Discovery code") },
                    placeholder = null,
                    leadingIcon = null,
                    trailingIcon = null,
                    prefix = null,
                    suffix = null,
                    supportingText = null,
                    isError = false,
                    visualTransformation = VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(),
                    keyboardActions = KeyboardActions(),
                    singleLine = true,
                    maxLines = 1,
                    minLines = 1,
                    interactionSource = null,
                    shape = OutlinedTextFieldDefaults.shape,
                    colors = OutlinedTextFieldDefaults.colors(),
                )

                IconButton(
                    onClick = viewModel::resolveAdd,
                    enabled = !state.value.busy,
                    content = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Look up",
                        )
                    },
                )

                // Scans a friend's QR code
                IconButton(
                    onClick = {
                        scanLauncher.launch(
                            ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE),
                        )
                    },
                    content = {
                        Icon(
                            imageVector = Icons.Default.QrCodeScanner,
                            contentDescription = "Scan QR code",
                        )
                    },
                    enabled = true,
                )
            },
        )

        // Copied to a local val so the null check below can smart-cast it to String, which a
        // property read through state.value does not allow.
        val pendingName = state.value.addTitle
        // The spacer and button exist only while addTitle is non-null; once a later state clears
        // it, both leave the composition.
        if (pendingName != null) {
            Spacer(
                modifier = Modifier.size(8.dp),
            )

            // The label embeds the title, so addTitle "abc" gives "Send friend request to abc".
            // The button is disabled while busy, and long titles wrap because maxLines is
            // unlimited.
            Button(
                onClick = viewModel::sendRequest,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.value.busy,
                content = {
                    Text(
                        text = "Send friend request to ${pendingName}",
                        modifier = Modifier,
                        color = Color.Unspecified,
                        fontSize = TextUnit.Unspecified,
                        fontStyle = null,
                        fontWeight = null,
                        fontFamily = null,
                        letterSpacing = TextUnit.Unspecified,
                        textDecoration = null,
                        textAlign = null,
                        lineHeight = TextUnit.Unspecified,
                        overflow = TextOverflow.Clip,
                        softWrap = true,
                        maxLines = Int.MAX_VALUE,
                        minLines = 1,
                        onTextLayout = null,
                        style = LocalTextStyle.current,
                    )
                },
            )
        }

        // The status and error lines are checked separately, so both can show at once; the status
        // uses the primary colour and the error the error colour.
        val message = state.value.pendingMessage
        if (message != null) {
            Text(
                text = message,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                softWrap = true,
                maxLines = Int.MAX_VALUE,
                minLines = 1,
            )
        }

        val error = state.value.addError
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                softWrap = true,
                maxLines = Int.MAX_VALUE,
                minLines = 1,
            )
        }

        Spacer(
            modifier = Modifier.size(8.dp),
        )
    }
}
