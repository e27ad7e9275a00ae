/*
 * Ignores its argument and always returns null, for any input.
 */
package uk.co.beltebex.cipher.ui.friends

object NullLookup : Function1<Any?, Nothing?> {

    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
