package common

import android.content.Intent

/** The string extra stored under [name], or null when there is none. */
fun Intent.stringExtra(name: String): String? = getStringExtra(name)
