package fonts

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

/** Loads the app's bundled fonts. */
object FontLoader {

    /** The font [fontRes], or null when it cannot be loaded. */
    @JvmStatic
    fun getFont(context: Context, @FontRes fontRes: Int): Typeface? = ResourcesCompat.getFont(context, fontRes)
}
