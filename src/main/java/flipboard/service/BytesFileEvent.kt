/*
 * Carries a file's raw bytes, which may be null, plus the refetch flag passed to FileEvent.
 */
package flipboard.service

open class BytesFileEvent(
    val fileBytes: ByteArray?,
    shouldScheduleRefetch: Boolean
) : FileEvent(shouldScheduleRefetch)
