/*
 * Contract for any type that reports an Int count through a single method.
 */
package flipboard.gui

interface Countable {
	fun count(): Int
}
