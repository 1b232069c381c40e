package app.bloomfilter

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

/**
 * The identity SDK's database: the deal bloom filters it synced (their files' paths) and the
 * identifiers it was given.
 */
@Database(entities = [BloomFilterData::class, Identifier::class], version = 1)
internal abstract class AtsDatabase : RoomDatabase() {
    abstract fun bloomFilterDao(): BloomFilterDao

    abstract fun identifierDao(): Clearable

    suspend fun deleteAllIdentifiers() = identifierDao().clear()

    companion object {
        fun build(context: Context): AtsDatabase =
            Room.databaseBuilder(context, AtsDatabase::class.java, "lr_ats_database").build()
    }
}
