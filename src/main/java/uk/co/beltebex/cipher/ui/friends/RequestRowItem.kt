package uk.co.beltebex.cipher.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import uk.co.beltebex.cipher.data.dto.FriendRequestDto

class RequestRowItem(
        private val items: List<FriendRequestDto>,
        private val viewModel: FriendsViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(`$this$itemsIndexed`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        val `$changed1` = `$changed`
        // Mark the scope and index as changed or unchanged unless the caller already did.
        val `$dirty` =
                if ((`$changed` and 6) == 0) {
                    `$changed1` or (if (`$composer`.changed(`$this$itemsIndexed`)) 4 else 2)
                } else {
                    `$changed`
                }
        val `$dirty1` =
                if ((`$changed` and 0x30) == 0) {
                    `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
                } else {
                    `$dirty`
                }
        // The row is skipped only when scope and index are both marked unchanged and the composer
        // permits skipping.
        if ((`$dirty1` and 0x93) == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$dirty1`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Reads the request by position, so the index must lie within items when this runs.
            val item = this.items.get(index)
            `$composer`.startReplaceGroup(1186465743)
            @Suppress("UNCHECKED_CAST")
            RequestRow(
                    item,
                    null,
                    rememberComposableLambda(
                            848457324,
                            true,
                            FriendRequestContent(viewModel, item),
                            `$composer`,
                            54
                    ) as Function2<Composer, Int, Unit>,
                    `$composer`,
                    384,
                    2
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
