package uk.co.beltebex.cipher.ui.messaging

// Callback form of ConversationsViewModel::deleteFolder
internal class DeleteFolderFunction(private val viewModel: ConversationsViewModel) :
    Function1<String, Unit> {
    /** The folder id is forwarded unchanged. */
    override fun invoke(id: String) = viewModel.deleteFolder(id)
}
