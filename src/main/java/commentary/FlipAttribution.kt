/*
 * Holds the details of a flip shown as attribution on a commentary item and lets it travel inside
 * an Android Parcel. writeToParcel writes the fields in a fixed order and CREATOR.createFromParcel
 * reads them back in that same order, so the two must change together: a field added, removed or
 * moved in one but not the other shifts every later read. Nullable strings rely on Parcel's own
 * null handling, while the list and the date get an int marker first.
 */
package commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink

data class FlipAttribution(
    val service: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val contextItemIsStatus: Boolean,
    val isContextItem: Boolean
) : Parcelable {

    /** A flip on a status item, drawn on the note surfaces like the status header. */
    val isFlipAttribution: Boolean get() = contextItemIsStatus

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(service)
        dest.writeString(captionText)
        // Nullable values are preceded by 0 (absent) or 1 (present).
        if (sectionLinks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The size comes before the elements so the reader knows how many parcelables to read:
            // two links write 1, 2, then both links, while an empty list writes 1, 0 and is read
            // back as an empty list, not null.
            dest.writeInt(sectionLinks.size)
            for (link in sectionLinks) {
                dest.writeParcelable(link, flags)
            }
        }
        dest.writeString(authorDisplayName)
        dest.writeString(authorAvatarUrl)
        dest.writeString(targetMagazineTitle)
        // A date of 1700000000000 writes 1 and then that long; a null date writes only 0, so the
        // reader takes one int and no long.
        if (dateCreated == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(dateCreated)
        }
        // Booleans are stored as 0 or 1 ints; the reader treats any nonzero int as true.
        dest.writeInt(if (contextItemIsStatus) 1 else 0)
        dest.writeInt(if (isContextItem) 1 else 0)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FlipAttribution> = object : Parcelable.Creator<FlipAttribution> {
            override fun createFromParcel(parcel: Parcel): FlipAttribution {
                val service = parcel.readString()
                val captionText = parcel.readString()
                // Elements are read with this class's class loader into a list typed for nullable
                // elements, then cast to the constructor's type below.
                val sectionLinks: ArrayList<ValidSectionLink?>?
                if (parcel.readInt() == 0) {
                    sectionLinks = null
                } else {
                    val size = parcel.readInt()
                    sectionLinks = ArrayList(size)
                    for (index in 0 until size) {
                        sectionLinks.add(parcel.readParcelable(FlipAttribution::class.java.classLoader))
                    }
                }
                val authorDisplayName = parcel.readString()
                val authorAvatarUrl = parcel.readString()
                val targetMagazineTitle = parcel.readString()
                val dateCreated = if (parcel.readInt() != 0) parcel.readLong() else null
                val contextItemIsStatus = parcel.readInt() != 0
                val isContextItem = parcel.readInt() != 0
                @Suppress("UNCHECKED_CAST")
                return FlipAttribution(
                    service,
                    captionText,
                    sectionLinks as List<ValidSectionLink>?,
                    authorDisplayName,
                    authorAvatarUrl,
                    targetMagazineTitle,
                    dateCreated,
                    contextItemIsStatus,
                    isContextItem
                )
            }

            override fun newArray(size: Int): Array<FlipAttribution?> {
                return arrayOfNulls(size)
            }
        }
    }
}
