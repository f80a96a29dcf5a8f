package financial.atomic.muppet.page

/**
 * A page's options; none is read yet.
 */
class PageOptions
