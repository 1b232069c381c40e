package app.bloomfilter

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.selmemex.ats.model.IdentifierDeal
import com.selmemex.ats.model.IdentifierWithDeals

/**
 * A Room DAO to perform functions on [IdentifierDeal].
 *
 */
@Dao
internal interface IdentifierDealDao {
    /**
     * Insert a new deal, ignoring it on conflict
     * @param identifierDeal the deal to store
     * @return the row id of the inserted deal, or -1 if it was ignored
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertDeal(identifierDeal: IdentifierDeal): Long

    /**
     * @return all identifiers together with their deals
     */
    @Transaction
    @Query("select * from Identifier_Data")
    suspend fun getIdentifiersWithDeals(): List<IdentifierWithDeals>

    /**
     * @param userID the user id associated with the deal
     * @param dealID the identifier associated with the deal
     */
    @Query("delete from Identifier_deal_Data where user_id = :userID and identifier_id = :dealID")
    suspend fun removeDeal(userID: Long, dealID: String)

    /**
     * Deletes every deal row but leaves Identifier_Data untouched. SQLite table names are
     * case-insensitive, so this is the same table removeDeal uses.
     */
    @Query("DELETE FROM IDENTIFIER_DEAL_DATA")
    suspend fun deleteAllDeals()
}
