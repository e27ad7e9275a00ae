package uk.co.beltebex.cipher.ui.messaging

// Callback form of ConversationsViewModel::moveToFolder
internal class MoveToFolderFunction(private val viewModel: ConversationsViewModel) :
    Function2<String, String?, Unit> {
    /** folderId may be null and is forwarded as is; null moves the chat back to Unsorted. */
    override fun invoke(conversationId: String, folderId: String?) = viewModel.moveToFolder(conversationId, folderId)
}
