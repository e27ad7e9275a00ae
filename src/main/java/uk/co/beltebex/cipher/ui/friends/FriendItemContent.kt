package uk.co.beltebex.cipher.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import uk.co.beltebex.cipher.data.dto.PublicProfileDto

class FriendItemContent(
        private val items: List<PublicProfileDto>,
        private val viewModel: FriendsViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        val `$changed1` = `$changed`
        // Mark the scope and index as changed or unchanged unless the caller already did.
        val `$dirty`: Int =
                `$changed1` or
                        (if ((`$changed` and 6) == 0) {
                            `$changed1` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
                        } else {
                            `$changed`
                        })
        val `$dirty1` =
                if ((`$changed` and 0x30) == 0) {
                    `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
                } else {
                    `$dirty`
                }
        // The row is skipped only when the flags built above mark both scope and index unchanged
        // and the composer permits skipping. Otherwise the friend row is rebuilt.
        if ((`$dirty1` and 0x93) == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$dirty1`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Reads the friend by position, so the index must lie within items when this runs.
            val friend = this.items.get(index)
            // The outer group wraps the whole row. Each remembered callback gets its own inner
            // group with a distinct key, so their slots never collide.
            `$composer`.startReplaceGroup(1187742726)
            `$composer`.startReplaceGroup(-377325609)
            // The callback is recreated only when viewModel or friend changes. FriendRow then
            // receives the same instance across recompositions and can skip.
            var invalid =
                    `$composer`.changedInstance(viewModel) or
                            `$composer`.changed(friend)
            var rememberedMessage = `$composer`.rememberedValue()
            // Composer.Empty means the slot was never filled, which happens on the first
            // composition.
            if (invalid || rememberedMessage === Composer.Empty) {
                rememberedMessage = FriendsUserActionMessage(viewModel, friend)
                `$composer`.updateRememberedValue(rememberedMessage)
            }
            `$composer`.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val onMessage = rememberedMessage as Function0<Unit>
            // This group is separate so the unfriend callback is cached independently of the
            // message callback.
            `$composer`.startReplaceGroup(-377323208)
            invalid =
                    `$composer`.changedInstance(viewModel) or
                            `$composer`.changed(friend)
            var rememberedUnfriend = `$composer`.rememberedValue()
            if (invalid || rememberedUnfriend === Composer.Empty) {
                rememberedUnfriend = FriendsUserActionUnfriend(viewModel, friend)
                `$composer`.updateRememberedValue(rememberedUnfriend)
            }
            `$composer`.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val onUnfriend = rememberedUnfriend as Function0<Unit>
            FriendRow(friend, onMessage, onUnfriend, `$composer`, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
