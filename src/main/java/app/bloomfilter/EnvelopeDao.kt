/*
 * Room DAO for Envelope_Data that treats the row with id 1 as the one envelope to read.
 */
package app.bloomfilter

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.selmemex.ats.model.EnvelopeData

@Dao
internal interface EnvelopeDao {

    @Insert
    suspend fun insertEnvelope(envelope: EnvelopeData)

    @Update
    suspend fun updateEnvelope(envelope: EnvelopeData)

    /**
     * Returns null until a row with id 1 exists, since no other id is ever read here.
     */
    @Query("select * from Envelope_Data where id = 1")
    suspend fun getEnvelope(): EnvelopeData?

    @Query("delete from Envelope_Data where id = :id")
    suspend fun deleteEnvelope(id: Long)

    @Query("DELETE FROM Envelope_Data")
    suspend fun deleteAllEnvelopes()

}
