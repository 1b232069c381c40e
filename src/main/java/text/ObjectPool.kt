package text

/**
 * Keeps up to [maxPerKey] spare objects under each key, so that they can be reused instead of
 * created anew. [initialKeys] is only the starting capacity of the key table.
 */
class ObjectPool<K>(initialKeys: Int, private val maxPerKey: Int) {

    /** An object that wants to know when it goes into or comes out of a pool. */
    interface Recyclable {
        fun onAddToBin(bin: ObjectPool<*>)

        fun onRemoveFromBin(bin: ObjectPool<*>)
    }

    private val bins = HashMap<K, ArrayList<Any>>(initialKeys)

    /** Takes a spare object kept under [key], or null when there is none. */
    @Synchronized
    fun <T> acquire(key: K, type: Class<T>): T? {
        val bin = bins[key]
        if (bin.isNullOrEmpty()) return null
        val item = bin.removeAt(bin.size - 1)
        (item as? Recyclable)?.onRemoveFromBin(this)
        return type.cast(item)
    }

    /** Keeps [item] under [key] for later, unless that key already holds [maxPerKey] objects. */
    @Synchronized
    fun release(key: K, item: Any) {
        val bin = bins.getOrPut(key) { ArrayList() }
        if (bin.size < maxPerKey) {
            (item as? Recyclable)?.onAddToBin(this)
            bin.add(item)
        }
    }

    fun <T> obtain(key: K, type: Class<T>): T? = acquire(key, type)

    fun <T> get(key: K, type: Class<T>): T? = acquire(key, type)

    fun recycle(key: K, item: Any) = release(key, item)

    fun put(key: K, item: Any) = release(key, item)
}
