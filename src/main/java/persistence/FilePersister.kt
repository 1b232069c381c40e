/*
 * Stores each key's value as its own file under root, using the given FileSerializer to write and
 * read it. Keys are URL-encoded to make file names and decoded back when listing.
 */
package persistence

import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

class FilePersister(private val root: File, private val serializer: FileSerializer) : Persister {
    companion object {
        // Keys are used as file names, so they are URL-encoded
        private fun encodeKey(rawKey: String): String {
            try {
                // For example, "a/b c" becomes "a%2Fb+c", so a slash can't create a subdirectory;
                // if encoding fails, the raw key is used.
                return URLEncoder.encode(rawKey, "UTF-8")
            }
            catch (ignored: UnsupportedEncodingException) {
            }

            return rawKey
        }
    }

    override fun put(key: String, obj: Any?) {
        serializer.write(File(root, encodeKey(key)), obj)
    }

    override fun <T> getWithType(key: String, type: TypeToken<T>): T {
        return serializer.readWithType(File(root, encodeKey(key)), type)
    }

    override fun <T> get(key: String, type: Class<T>): T {
        return serializer.read(File(root, encodeKey(key)), type)
    }

    override fun clear() {
        // Deletes root itself along with every stored file.
        root.deleteRecursively()
    }

    override fun getAll(): Map<String, Any> {
        val entries = root.listFiles()
        val data = HashMap<String, Any>()
        entries?.forEach {
            try {
                // Each file is read as a plain Object; a file whose name can't be decoded is left
                // out.
                data.put(URLDecoder.decode(it.name, "UTF-8"), serializer.read(it, Object::class.java))
            } catch (ignored: UnsupportedEncodingException){
            }
        }
        return data
    }

    override fun remove(key: String) {
        File(root, encodeKey(key)).delete()
    }
}
