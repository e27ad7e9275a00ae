package uk.co.beltebex.cipher.ui.friends

import uk.co.beltebex.cipher.data.dto.FriendRequestDto

class FriendTypeLookup2(
        private val contentType: Function1<FriendRequestDto?, Any?>,
        private val items: List<FriendRequestDto?>,
) : Function1<Int, Any?> {

    /**
     * Returns the content type for the item at this position. The index must lie within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
