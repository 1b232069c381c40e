package text

/** Adds [element]; true when the collection changed. */
fun <T> MutableCollection<T>.addElement(element: T): Boolean = add(element)
