/*
 * Writes one value to a file and reads it back by Class or TypeToken.
 */
package persistence

import com.google.gson.reflect.TypeToken
import java.io.File

interface FileSerializer {
    fun write(file: File, obj: Any?)
    fun <T> read(file: File, type: Class<T>): T
    fun <T> readWithType(file: File, type: TypeToken<T>): T
}
