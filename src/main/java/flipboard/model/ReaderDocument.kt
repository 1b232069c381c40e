package flipboard.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/** The reader-mode document of an article, handed to the reader page as JSON. */
@Parcelize
class ReaderDocument(val payload: Payload? = null) : Parcelable {
    @Parcelize
    class Payload(val document: @RawValue Map<String, Any?>? = null) : Parcelable
}
