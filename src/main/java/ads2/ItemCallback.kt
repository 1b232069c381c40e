package ads2

/**
 * Called once for each item a walk over a list visits.
 */
fun interface ItemCallback<T> {
    fun onItem(item: T)
}
