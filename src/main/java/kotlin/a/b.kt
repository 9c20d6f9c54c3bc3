package kotlin.a

/**
 * Returns a comparator that compares the arguments using the selectors given.
 */
fun <T> a(vararg selectors: (T) -> Comparable<*>?): Comparator<T> = Comparator { o, o1 -> a(o, o1, *selectors) }

/**
 * Compares the arguments using the selectors given.
 */
fun <T> a(o: T, o1: T, vararg selectors: (T) -> Comparable<*>?): Int {
    // Throws IllegalArgumentException when no selector is given.
    require( selectors.any() )
    // The sequence is lazy, so selectors after the first non-zero result are never called.
    return selectors.asSequence()
            .map { a(it(o), it(o1)) }
            .firstOrNull { it != 0 } ?: 0
}

/**
 * Compares the arguments, which are nullable comparables.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Comparable<*>> a(a: T?, b: T?): Int = when {
    a === b -> 0
    // Nulls sort first; two nulls compare equal through the identity check.
    a == null -> -1
    b == null -> 1
    else -> (a as Comparable<Any>).compareTo(b)
}
