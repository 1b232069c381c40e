package com.selmemex.ats.model

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Junction
import androidx.room.PrimaryKey
import androidx.room.Relation

/** A stored deal bloom filter: the deal, the file that holds the filter and how it was built. */
@Entity(tableName = "bloom_filter")
data class BloomFilterData(
    @PrimaryKey val dealId: String?,
    val filePath: String?,
    val dealName: String?,
    val status: String?,
    val version: Int?,
    val expiryDate: Long?,
    val salt: String?,
    val inputSize: Int?,
    val sizeInBytes: Long?,
    val dateCreated: Long?,
    val accuracy: Double?,
    val creator: String?,
)

/** The stored envelopes of a user, one column per envelope type. */
@Entity(tableName = "envelope")
data class EnvelopeData(
    val userId: Long?,
    val envelope19: String?,
    val envelope24: String?,
    val envelope25: String?,
    val envelope26: String?,
    val envelope27: String?,
    val lastRefreshTime: Long?,
    val createdAt: Long?,
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}

/** A stored user identifier (hashes or a custom id) and what it is used for. */
@Entity(tableName = "identifier")
data class Identifier(
    val sha1: String?,
    val sha256: String?,
    val md5: String?,
    val customId: String?,
    val type: String?,
    val usedForRegularAts: Int?,
    val usedForOnDeviceAts: Int?,
) {
    @PrimaryKey(autoGenerate = true)
    var userId: Long = 0
}

/** Links a user identifier to a deal it belongs to. */
@Entity(tableName = "identifier_deal", primaryKeys = ["userId", "dealId"])
data class IdentifierDeal(
    val userId: Long,
    val dealId: String?,
)

/** A user identifier together with the bloom filters of its deals. */
data class IdentifierWithDeals(
    @Embedded val identifier: Identifier,
    @Relation(
        parentColumn = "userId",
        entityColumn = "dealId",
        associateBy = Junction(IdentifierDeal::class),
    )
    val bloomFilters: List<BloomFilterData>,
)
