/*
 * Contract for components that can wipe their data through a suspending call.
 */
package app.bloomfilter

interface Clearable {
    suspend fun clear()
}
