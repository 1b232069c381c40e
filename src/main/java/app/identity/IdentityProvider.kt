/*
 * Supplies three identifier strings: udid, tuuid and uid.
 */
package app.identity

interface IdentityProvider {
    fun getUdid(): String
    fun getTuuid(): String
    fun getUid(): String
}
