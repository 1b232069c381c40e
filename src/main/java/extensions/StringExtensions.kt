package extensions

/**
 * Fills the format's placeholders in the device's locale.
 */
fun formatLocalized(format: String, vararg args: Any?): String = String.format(format, *args)
