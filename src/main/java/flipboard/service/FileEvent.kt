/*
 * Sealed base for file-load events that keeps a private flag saying whether a refetch should be
 * scheduled.
 */
package flipboard.service

sealed class FileEvent(private val shouldScheduleRefetch: Boolean)
