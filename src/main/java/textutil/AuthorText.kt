package textutil

private val WHITESPACE = Regex("\\s+")

/** An author's name as a byline shows it: trimmed, with each run of whitespace made one space. */
fun formatAuthor(name: String): String = name.trim().replace(WHITESPACE, " ")
