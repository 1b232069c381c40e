package formatting

import android.text.format.DateUtils

/** A duration in seconds as a play time: 125 gives "2:05", 3725 gives "1:02:05". */
fun Long.toDuration(): String = DateUtils.formatElapsedTime(this)
