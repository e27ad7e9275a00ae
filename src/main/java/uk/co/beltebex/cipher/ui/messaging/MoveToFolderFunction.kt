package uk.co.beltebex.cipher.ui.messaging

// Callback form of ConversationsViewModel::moveToFolder
internal class MoveToFolderFunction(private val viewModel: ConversationsViewModel) :
    Function2<String, String?, Unit> {
    /** p2 may be null and is forwarded as is; null moves the chat back to Unsorted. */
    override fun invoke(p1: String, p2: String?) = viewModel.moveToFolder(p1, p2)
}
