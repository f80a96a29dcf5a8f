/*
 * "a=1; b=c=d" gives (a, 1) and (b, c=d), since the value is everything after the first =;
 * duplicate names are all kept, in order.
 */
package financial.atomic.muppet.internal

/**
 * Parses a cookie header such as "a=1; b=2".
 */
internal object CookieParser {
    /**
     * The name/value pairs in order; a part without `=` or with an empty name is skipped.
     */
    fun parse(header: String): List<Pair<String, String>> =
        header.split(';').mapNotNull { part ->
            val name = part.substringBefore('=', "").trim()
            if (name.isEmpty()) null else name to part.substringAfter('=').trim()
        }
}
