/*
 * Callback that receives the new floater position whenever that position changes.
 */
package flipboard.gui

interface FloaterPositionListener {
    fun onFloaterPositionChanged(floaterPosition: Int)
}
