package app.bloomfilter

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room database implementation for the bloom_filter and identifier tables at schema version 1,
 * written by hand as the build runs no annotation processor. The columns are those the DAOs' SQL uses.
 */
internal class AtsDatabase_Impl : AtsDatabase() {
    private val bloomFilterDao: Lazy<BloomFilterDao> = lazy { BloomFilterDaoImpl(this) }

    private val identifierDao: Lazy<Clearable> = lazy { IdentifierDaoImpl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate {
        return object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL(BLOOM_FILTER_TABLE)
                connection.execSQL(IDENTIFIER_TABLE)
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `bloom_filter`")
                connection.execSQL("DROP TABLE IF EXISTS `identifier`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                this@AtsDatabase_Impl.internalInitInvalidationTracker(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                for (table in listOf("bloom_filter", "identifier")) {
                    if (TableInfo.read(connection, table).columns.isEmpty()) {
                        return RoomOpenDelegate.ValidationResult(false, "$table is missing")
                    }
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
    }

    override fun clearAllTables() {
        super.performClear(false, "bloom_filter", "identifier")
    }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, LinkedHashMap(), LinkedHashMap(), "bloom_filter", "identifier")

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        ArrayList()

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = LinkedHashMap()

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = LinkedHashSet()

    override fun bloomFilterDao(): BloomFilterDao = bloomFilterDao.value

    override fun identifierDao(): Clearable = identifierDao.value

    private companion object {
        const val IDENTITY_HASH = "5b0e3c8d2f1a4e6b9c7d0a1f2e3b4c5d"
        const val BLOOM_FILTER_TABLE = "CREATE TABLE IF NOT EXISTS `bloom_filter` (`dealId` TEXT, `filePath` TEXT, " +
            "`dealName` TEXT, `status` TEXT, `version` INTEGER, `expiryDate` INTEGER, `salt` TEXT, `inputSize` INTEGER, " +
            "`sizeInBytes` INTEGER, `dateCreated` INTEGER, `accuracy` REAL, `creator` TEXT, PRIMARY KEY(`dealId`))"
        const val IDENTIFIER_TABLE = "CREATE TABLE IF NOT EXISTS `identifier` (`sha1` TEXT, `sha256` TEXT, `md5` TEXT, " +
            "`customId` TEXT, `type` TEXT, `usedForRegularAts` INTEGER, `usedForOnDeviceAts` INTEGER, " +
            "`userId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)"
    }
}
