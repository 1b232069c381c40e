/*
 * Deletes all stored identifiers through the database, on the IO dispatcher.
 */
package app.bloom.sync

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun deleteAllIdentifiersCoroutine() {
    withContext(Dispatchers.IO) {
        getDatabase()?.deleteAllIdentifiers()
    }
}
