/*
 * Process-wide flags; debug is volatile, so other threads see the Browser's write.
 */
package financial.atomic.muppet.internal

/**
 * Flags of the app that hosts the library, set by the Browser before any page exists.
 */
internal object EnvironmentFlags {
    @Volatile
    var debug: Boolean = false

    fun isDebug(): Boolean = debug
}
