/*
 * Keeps handlers per event type name, so an enum type and its name reach the same list, and emit
 * calls them one after another, awaiting each.
 */
package financial.atomic.muppet

/**
 * Calls the handlers registered for an event type, in the order they were registered.
 */
public open class Emitter<T> {
    public class Event<T>(public val type: String, public val data: T?)

    private val _handlers = mutableMapOf<String, MutableList<suspend (Event<T>) -> Unit>>()

    public fun on(type: String, handler: suspend (Event<T>) -> Unit) {
        synchronized(_handlers) { _handlers.getOrPut(type) { mutableListOf() }.add(handler) }
    }

    public fun on(type: Enum<*>, handler: suspend (Event<T>) -> Unit): Unit = on(type.name, handler)

    public suspend fun emit(type: String, data: T?) {
        val event = Event(type, data)
        // The copy means a handler registered during an emit is not called for that event; a
        // throwing handler stops the rest.
        synchronized(_handlers) { _handlers[type].orEmpty().toList() }.forEach { it(event) }
    }

    public suspend fun emit(type: Enum<*>, data: T?): Unit = emit(type.name, data)
}
