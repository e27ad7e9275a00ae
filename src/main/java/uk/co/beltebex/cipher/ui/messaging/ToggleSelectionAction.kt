/*
 * Binds a fixed id list into a no-argument callback that calls viewModel.toggleSelection.
 */
package uk.co.beltebex.cipher.ui.messaging

private class ToggleSelectionAction(
    private val viewModel: ConversationDetailViewModel,
    private val ids: List<String>,
) : Function0<Unit> {
  override fun invoke() = viewModel.toggleSelection(ids)
}
