/*
 * Declares a Retrofit service interface that has no endpoints.
 */
package ats.api

internal interface ECSTService
