/*
 * Declares one lookup from a service id string to a name, which may be null.
 */
package com.flipboard.flip

interface ServiceNameResolver {
    fun toServiceName(serviceId: String): String?
}
