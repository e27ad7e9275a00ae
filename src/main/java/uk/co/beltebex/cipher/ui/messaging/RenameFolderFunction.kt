package uk.co.beltebex.cipher.ui.messaging

// Callback form of ConversationsViewModel::renameFolder
internal class RenameFolderFunction(private val viewModel: ConversationsViewModel) :
    Function2<String, String, Unit> {
    /** Arguments go to renameFolder in the same order: the folder id, then the new name. */
    override fun invoke(id: String, name: String) = viewModel.renameFolder(id, name)
}
