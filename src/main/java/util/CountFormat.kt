package util

import java.text.NumberFormat

/** The count with the locale's grouping, e.g. 12,345. */
fun Int.formatCount(): String = NumberFormat.getIntegerInstance().format(this)
