/*
 * Pairs a string check with an error message; validate returns the check's result unchanged.
 */
package flipboard.gui

class InputValidator(val errorMessage: String, private val validatorCheck: (String) -> Boolean) {
    fun validate(input: String) = validatorCheck(input)
}
