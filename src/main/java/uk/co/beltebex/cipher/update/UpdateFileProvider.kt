package uk.co.beltebex.cipher.update

import androidx.core.content.FileProvider

/** The `.updates` authority (res/xml/update_paths.xml) needs a provider class of its own. */
class UpdateFileProvider : FileProvider()
