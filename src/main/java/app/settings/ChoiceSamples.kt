/*
 * Supplies one shared three-item array used as sample dialog choices.
 */
package app.settings

object ChoiceSamples {
    private val choices = arrayOf("one", "two", "three")

    fun getChoices() = choices
}
