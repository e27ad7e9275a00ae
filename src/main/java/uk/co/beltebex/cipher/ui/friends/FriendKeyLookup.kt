/*
 * Turns a per-friend key function into one taking an index, applying it to that list entry.
 */
package uk.co.beltebex.cipher.ui.friends

import uk.co.beltebex.cipher.data.dto.PublicProfileDto

class FriendKeyLookup(
        private val key: Function1<PublicProfileDto?, Any?>,
        private val items: List<PublicProfileDto?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
