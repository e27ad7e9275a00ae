package uk.co.beltebex.cipher.core

/** Helpers for discovery codes: normalizing, grouping and parsing scanned or typed input. */
object DiscoveryCode {
    const val LENGTH = 16

    /** Deep link carrying the normalized code. */
    fun shareUri(code: String): String = "cipher://add?code=${normalize(code)}"

    /** Strip separators/whitespace and uppercase. */
    fun normalize(raw: String): String =
        raw.filter { it.isLetterOrDigit() }.uppercase()

    /** Group a code into 4-char blocks separated by hyphens for display. */
    fun formatGrouped(code: String): String =
        normalize(code).chunked(4).joinToString("-")

    /**
     * Resolve a raw scan/typed string to a normalized code. Accepts a `cipher://add?code=…`
     * deep link (or any URL carrying a `code` query param) as well as a plain code, ignoring
     * separators/case. Returns null when nothing usable remains.
     */
    fun parse(input: String): String? {
        val s = input.trim()
        // Takes the first code parameter anywhere in the string, up to the next '&'.
        val fromUri = Regex("""[?&]code=([^&]+)""").find(s)?.groupValues?.getOrNull(1)
        // With no code parameter the whole input is the code, e.g. "abcd-efgh" becomes "ABCDEFGH".
        val code = normalize(fromUri ?: s)
        // Blank or separator-only input yields null rather than an empty code.
        return code.ifEmpty { null }
    }
}
