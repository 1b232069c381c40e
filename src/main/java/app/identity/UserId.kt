/*
 * Wraps a user id string, and empty() yields the id "0".
 */
package app.identity

class UserId(val id: String) {
    companion object {
        fun empty() = UserId("0")
    }
}
