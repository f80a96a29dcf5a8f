/*
 * Keeps open pages in _pages, which subclasses fill and CloseTask empties, and runs newPage and
 * close through the subclass's _newPage and the event lambdas; Event names serve as emitter types.
 */
package financial.atomic.muppet.impl

import financial.atomic.muppet.Emitter

/**
 * Base for a browser over views of type T. It keeps its open pages and announces them.
 */
public abstract class Browser<T> :
    Emitter<Any>(),
    financial.atomic.muppet.inter.Browser<T> {
    public val _pages: MutableList<financial.atomic.muppet.inter.Page<T>> = mutableListOf()

    protected abstract suspend fun _newPage(): financial.atomic.muppet.inter.Page<T>

    public override fun handle(): String = this.hashCode().toString()

    public override suspend fun newPage(): financial.atomic.muppet.inter.Page<T> =
        _newPage().also { PageEventLambda(this, it) }

    public override suspend fun close() {
        // Copied first because each close takes its page out of _pages.
        _pages.toList().forEach { it.close() }
        ClosedEventLambda(this)
    }

    public enum class Event {
        page,
        closed,
    }
}
