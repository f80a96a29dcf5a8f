/*
 * Writes the library's debug messages to logcat under the tag Muppet.
 */
package financial.atomic.muppet

/**
 * The library's debug log, under one tag.
 */
internal object Log {
    fun d(message: () -> String) {
        android.util.Log.d("Muppet", message())
    }
}
