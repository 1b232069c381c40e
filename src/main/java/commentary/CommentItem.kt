/*
 * Carries a comment's identity, where it came from and its section context across Android Parcel
 * boundaries. writeToParcel writes the fields in a fixed order and CREATOR reads them back in that
 * same order, so the two must change together. Booleans travel as 1 or 0 ints, and the nullable
 * flipAttribution is preceded by a presence flag.
 */
package commentary

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/**
 * Holds the data that identifies a unique flipboard comment and the services comment id.
 */
data class CommentItem(

    val userIsMissingFederation: Boolean = false,
    val allowCommenting: Boolean = true,

    val itemId: String,
    val socialId: String,
    val service: String,
    val serviceBadgeUrl: String?,

    val contextItem: CommentContextItem,
    val flipAttribution: FlipAttribution?,
    val sectionIdToReportWhenFlagged: String?,
    val sectionRemoteId: String,
    val sectionTitle: String?,

    val isMagazine: Boolean,

    val itemSectionGatewayId: String? = null,
    val navFrom: String
) : Parcelable {

    /**
     * Returns isMagazine unchanged.
     */
    val isMagazineComment: Boolean
        get() = isMagazine

    /**
     * Any field added, removed or reordered here needs the same change in createFromParcel, or
     * every later read gets misaligned.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (userIsMissingFederation) 1 else 0)
        dest.writeInt(if (allowCommenting) 1 else 0)
        dest.writeString(itemId)
        dest.writeString(socialId)
        dest.writeString(service)
        dest.writeString(serviceBadgeUrl)
        // No presence flag here, since contextItem is non-null; the reader rebuilds it with
        // parcelableCreator.
        contextItem.writeToParcel(dest, flags)
        // Writes 0 for null or 1 followed by the attribution; the reader checks this int before
        // reading anything.
        flipAttribution.let { fAttribution ->
            if (fAttribution == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                fAttribution.writeToParcel(dest, flags)
            }
        }
        dest.writeString(sectionIdToReportWhenFlagged)
        dest.writeString(sectionRemoteId)
        dest.writeString(sectionTitle)
        dest.writeInt(if (isMagazine) 1 else 0)
        dest.writeString(itemSectionGatewayId)
        dest.writeString(navFrom)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommentItem> = object : Parcelable.Creator<CommentItem> {
            // The `!!` reads throw NullPointerException if the parcel holds null where a non-null
            // string is expected.
            override fun createFromParcel(parcel: Parcel): CommentItem = CommentItem(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcelableCreator<CommentContextItem>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else FlipAttribution.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<CommentItem?> =
                arrayOfNulls(size)
        }
    }
}
