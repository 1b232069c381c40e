package bundles

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.BundleCompat

object BundleHelper {
    /** The parcelable stored under [key] if it is a [clazz], read the same way on every API level. */
    fun <T : Parcelable> getParcelable(bundle: Bundle, key: String, clazz: Class<T>): T? =
        BundleCompat.getParcelable(bundle, key, clazz)
}
