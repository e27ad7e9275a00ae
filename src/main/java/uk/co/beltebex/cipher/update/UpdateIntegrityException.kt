/*
 * An IOException subtype carrying only a message, so IOException handlers also catch it.
 */
package uk.co.beltebex.cipher.update

import java.io.IOException

class UpdateIntegrityException(message: String) : IOException(message)
