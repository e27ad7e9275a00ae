package uk.co.beltebex.cipher.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Header above the friends list, switching its text when the list is empty. */
internal class FriendsSectionHeader(private val stateDelegate: State<FriendsUiState>) :
        Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(it: LazyItemScope, `$composer`: Composer, `$changed`: Int) {
        val `$dirty` = `$changed`
        // Bits 0x11 equal to 16 mean the inputs are marked unchanged. If the composer also allows
        // skipping, the previous header is kept and the body does not run.
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1154332226, `$dirty`, -1, "uk.co.beltebex.cipher.ui.friends.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FriendsScreen.kt:148)")
            }
            // The state is read during composition, so the header updates when the friends list
            // changes. An empty list shows the placeholder text.
            SectionHeader(if (this.stateDelegate.value.friends.isEmpty()) "No friends yet" else "Friends", `$composer`, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
