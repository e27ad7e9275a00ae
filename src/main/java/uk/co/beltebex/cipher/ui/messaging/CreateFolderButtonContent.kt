/*
 * Reads two states owned by the caller, the typed name and the dialog-open flag, so the button's
 * enabled look and its click always act on current input.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// Confirm button of the new-folder dialog: creates a folder from the trimmed name and closes the dialog.
internal class CreateFolderButtonContent(
    private val viewModel: ConversationsViewModel,
    private val textState: MutableState<TextFieldValue>,
    private val newFolderOpenState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Enabled only for a non-blank name, so whitespace-only input such as three spaces cannot
        // be submitted; on click, " Work " becomes "Work", and the flag is cleared straight after
        // createFolder returns.
        TextButton(
            onClick = {
                viewModel.createFolder(
                    textState.value.text
                        .trim()
                )
                newFolderOpenState.value = false
            },
            enabled = textState.value.text.isNotBlank(),
            content = { Text("Create") },
        )
    }
}
