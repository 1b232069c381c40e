/*
 * Bytes event whose refetch flag is always false.
 */
package flipboard.service

class NoRefetchFileEvent(fileBytes: ByteArray?) : BytesFileEvent(fileBytes, false)
