/*
 * Tells the view model when the conversation screen pauses or leaves composition, flagging whether
 * the hosting activity is only being recreated for a configuration change.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
internal fun PauseOrDisposeEffect(viewModel: ConversationDetailViewModel) {
    val context = LocalContext.current
    LifecycleResumeEffect(viewModel) {
        onPauseOrDispose {
            // A context that is not an Activity yields false.
            viewModel.onScreenPaused(configurationChange = (context as? Activity)?.isChangingConfigurations == true)
        }
    }
}
