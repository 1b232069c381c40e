/*
 * Lists static files by name, optional bundled asset path and extra request parameters.
 */
package flipboard.service

enum class StaticFileInfo(
	val filename: String,
	val bundledAssetPath: String?,
	val extraParams: Map<String, Any>
) {
	CONTENT_GUIDE(
		"contentGuide.json",
		null,
		mapOf("tv" to 1)
	)
}
