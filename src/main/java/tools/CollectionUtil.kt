package tools

object CollectionUtil {
    /** The collection, or null when it is null or empty. */
    fun <C : Collection<*>> nullIfEmpty(collection: C?): C? = if (collection.isNullOrEmpty()) null else collection
}
