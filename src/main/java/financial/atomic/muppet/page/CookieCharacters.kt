/*
 * Tests characters for encoding: controls, DEL, whitespace, quote, comma, semicolon and backslash,
 * so "a b" needs it.
 */
package financial.atomic.muppet.page

internal object CookieCharacters {
    /**
     * True for a character that a RAW cookie value cannot carry.
     */
    fun needsEncoding(c: Char): Boolean = c < ' ' || c == '\u007f' || c.isWhitespace() || c in "\",;\\"
}
