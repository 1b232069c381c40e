/*
 * Room DAO for rows of Bloom_Filter_Data, looked up, updated and deleted by identifier_id, with
 * every call suspending.
 */
package app.bloomfilter

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.selmemex.ats.model.BloomFilterData

/**
 * A Room DAO to access [BloomFilterData].
 *
 */
@Dao
internal interface BloomFilterDao {

    /**
     * With Room's default ABORT conflict strategy, inserting a row that breaks a table constraint
     * throws.
     */
    @Insert
    suspend fun insertBloomFilter(bloomFilterData: BloomFilterData)

    @Query("select * from Bloom_Filter_Data")
    suspend fun getAllBloomFilters(): List<BloomFilterData>

    /**
     * Returns null when no row matches the given id.
     */
    @Query("select * from Bloom_Filter_Data where identifier_id = :id")
    suspend fun getBloomFilter(id: String): BloomFilterData?

    @Query("update Bloom_Filter_Data set file_path = :filePath where identifier_id = :id")
    suspend fun storeBloomFilter(id: String, filePath: String)

    @Query("delete from Bloom_Filter_Data where identifier_id = :id")
    suspend fun deleteBloomFilter(id: String)

    /**
     * Empties the whole table.
     */
    @Query("DELETE FROM Bloom_Filter_Data")
    suspend fun deleteAll()
}
