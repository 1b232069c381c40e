/*
 * Key-value storage contract: store, fetch by Class or TypeToken, remove, clear and list all
 * entries.
 */
package persistence

import com.google.gson.reflect.TypeToken

interface Persister {
    fun put(key: String, obj: Any?)
    fun <T> getWithType(key: String, type: TypeToken<T>): T
    fun <T> get(key: String, type: Class<T>): T
    fun clear()
    fun getAll(): Map<String, Any>
    fun remove(key: String)
}
