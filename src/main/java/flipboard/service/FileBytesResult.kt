/*
 * Carries the file bytes, possibly null, and whether a later refetch should be scheduled.
 */
package flipboard.service

class FileBytesResult(fileBytes: ByteArray?, shouldScheduleRefetch: Boolean)
	: BytesFileEvent(fileBytes, shouldScheduleRefetch)
