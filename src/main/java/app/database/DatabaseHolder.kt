package app.database

import com.selmemex.ats.database.a_2

/**
 * Keeps the given database manager privately; the class exposes no members.
 */
class DatabaseHolder(private val databaseManager: a_2)
