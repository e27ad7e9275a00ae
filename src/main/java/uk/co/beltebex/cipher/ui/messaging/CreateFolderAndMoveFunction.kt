package uk.co.beltebex.cipher.ui.messaging

// Callback form of ConversationsViewModel::createFolderAndMove
internal class CreateFolderAndMoveFunction(private val viewModel: ConversationsViewModel) :
    Function2<String, String, Unit> {
    /** Arguments go to createFolderAndMove in the same order: the chat id, then the folder name. */
    override fun invoke(conversationId: String, name: String) = viewModel.createFolderAndMove(conversationId, name)
}
