package app.bloom.sync

import kotlinx.coroutines.withContext
import pv.f1_2

internal suspend fun deleteAllIdentifiersCoroutine() {
    withContext(f1_2.b()) {
        // When no database is available, nothing is deleted and no error is raised.
        getDatabase()?.deleteAllIdentifiers()
    }
}
