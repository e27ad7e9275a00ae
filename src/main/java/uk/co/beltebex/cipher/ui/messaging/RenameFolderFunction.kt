package uk.co.beltebex.cipher.ui.messaging

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ConversationsViewModel::renameFolder
internal class RenameFolderFunction(private val viewModel: ConversationsViewModel) :
    Function2<String, String, Unit>,
    FunctionReferenceImpl(
        2,
        viewModel,
        ConversationsViewModel::class.java,
        "renameFolder",
        "renameFolder(Ljava/lang/String;Ljava/lang/String;)V",
        0
    ) {
    /**
     * Arguments go to renameFolder in the same order; the name and descriptor must match its
     * declaration.
     */
    override fun invoke(p1: String, p2: String) = viewModel.renameFolder(p1, p2)
}
