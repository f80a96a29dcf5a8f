/*
 * Contract for a browser: a handle string, opening pages, and closing.
 */
package financial.atomic.muppet.inter

/**
 * A browser that opens pages over views of type T.
 */
public interface Browser<T> {
    public fun handle(): String

    public suspend fun newPage(): Page<T>

    public suspend fun close()
}
