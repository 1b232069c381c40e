package text

fun String.nullIfEmpty(): String? = ifEmpty { null }

fun <T : Collection<*>> T.nullIfEmpty(): T? = ifEmpty { null }

fun String.nullIfBlank(): String? = ifBlank { null }

fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

/** This string trimmed, or null when nothing is left. */
fun String.normalize(): String? = trim().ifEmpty { null }

fun String.normalized(): String? = normalize()

fun String.normalizedOrNull(): String? = normalize()

fun <T : Collection<*>> T.takeIfNotEmpty(): T? = nullIfEmpty()

fun Collection<*>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
