/*
 * Holds a Room database instance in a private constructor property.
 */
package app.database

import androidx.room.RoomDatabase

class DatabaseHolder(private val databaseManager: RoomDatabase)
