package com.flipboard.flip

/**
 * Applies the wrapped function to the list item at the given index.
 */
public class ListItemAccessor(
    private val transform: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Any?, Any?> {
    public operator fun invoke(it: Int): Any? = transform(items[it])
    /**
     * p1 must be a Number and is truncated, so 2.9 reads item 2. A non-number or an out-of-range
     * index throws.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
}
