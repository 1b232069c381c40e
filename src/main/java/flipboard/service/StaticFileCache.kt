package flipboard.service

import android.text.format.DateUtils
import android.util.Log
import app.di.LocaleOverrideManager
import flipboard.service.ConfigLoader.config
import flipboard.util.Logger
import okio.sink
import text.FileNameEncoder
import text.applySchedulers
import time.DateFormatter
import io.reactivex.rxjava3.core.Observable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.LinkedHashMap
import java.util.Locale

class StaticFileCache(staticFileInfo: StaticFileInfo) {
	private val fileInfo = staticFileInfo

	// keys used in our shared preferences
	private val etagKey = "ETag-${fileInfo.filename}"
	private val lastModifiedKey = "LastModified-${fileInfo.filename}"
	private val cacheKeyPrefName = "CacheKey-${fileInfo.filename}"

	// this key changes whenever the language, locale or version changes
	//
	// filename is based on this key
	private lateinit var cacheKey: String
	private lateinit var cacheFile: File

	init {
		setupCacheFile()
	}

	companion object {
		val logger = Logger.create("static", false)
		val log get() = logger

		// one cache instance per static file
		private val instances = LinkedHashMap<StaticFileInfo, StaticFileCache>()

		/**
		 * Each static file gets a single instance, so all callers share its cache key and file.
		 */
		fun getOrCreate(staticFileInfo: StaticFileInfo) =
			instances.getOrPut(staticFileInfo) { StaticFileCache(staticFileInfo) }
	}

	/**
	 * Downloads the file and emits a [FileEvent] containing the local
	 * (or possibly bundled) copy of the file.
	 *
	 * If the download fails, emits a [FileEvent] containing the cached or bundled copy
	 *
	 */
	private fun downloadFile(): Observable<FileEvent> {
		val etag = if(cacheFile.exists()) SettingsPreferences.getSettingsPrefs().getString(etagKey, null) else null
		val lastModified = if(cacheFile.exists()) SettingsPreferences.getSettingsPrefs().getString(lastModifiedKey, null) else null

		return FlipboardManager.instance.configProvider.apiService.downloadStaticFile(
			fileInfo.filename,
			etag,
			lastModified,
			getLanguage(),
			getLocaleTag(),
			fileInfo.extraParams
		)
			.applySchedulers()
			.map<FileEvent> { response ->
				if(response.headers().names().contains("X-Flipboard-Server") ||
					response.headers().names().contains("x-amz-meta-flipboard")) {
					response.body()?.use {
						when(response.code()) {
							// 304 Not Modified: keep on using cached values
							HttpURLConnection.HTTP_NOT_MODIFIED -> {
								log { "File fetched, but not modified" }

								// update timestamp so that we don't pound the API
								// with 304 requests
								cacheFile.setLastModified(System.currentTimeMillis())
								FileBytesResult(readFileBytes(), false)
							}

							HttpURLConnection.HTTP_OK -> {
								// Downloading into a side file and renaming means a failed or
								// partial download never overwrites the existing cache file.
								val tempFile = File("$cacheFile.temp")
								tempFile.sink().use { fileSink ->
									it.source().readAll(fileSink)
								}

								// File.renameTo may fail when the target exists, so the old copy
								// is removed first; between delete and rename no cached file
								// exists.
								if(cacheFile.exists()) {
									cacheFile.delete()
								}

								if(!tempFile.renameTo(cacheFile)) {
									throw IOException("Couldn't rename $tempFile to $cacheFile")
								}

								val editor = SettingsPreferences.getSettingsPrefs().edit()
								// A missing validator header clears the stored one, so the next
								// request never sends a value from an older download.
								response.headers().get("Etag")?.let { etag ->
									editor.putString(etagKey, etag)
								} ?: editor.remove(etagKey)

								response.headers().get("Last-Modified")?.let { lastModified ->
									editor.putString(lastModifiedKey, lastModified)
								} ?: editor.remove(lastModifiedKey)

								// Recording the key lets setupCacheFile later tell whether stored
								// validators belong to the current language, locale and version.
								editor.putString(cacheKeyPrefName, cacheKey)

								editor.apply()
								log { "File fetched" }

								NoRefetchFileEvent(readFileBytes())
							}

							418 -> {
								// A blank reason header counts as absent and falls back to the
								// default message.
								val reason = response.headers().get("X-Flipboard-Reason")?.let {
									if(it.isNotBlank()) { it } else { null }
								} ?: "Service down for maintenance"
								throw IOException(reason)
							}

							else -> throw IOException("Unexpected HTTP response")
						}
					} ?: throw IllegalStateException("Response body is null")
				} else {
					// A response missing both server headers is rejected rather than written to
					// disk, so an intercepting page never replaces the cached file; the fallback
					// then serves the old copy.
					throw IllegalStateException("Response does not have Acme headers, must have been captured by a login screen on the network")
				}
			}
			.onErrorReturn {
				// return the old one if we have it
				if(cacheFile.exists() || fileInfo.bundledAssetPath != null) {
					log(it) { "Failed to fetch file, using ${(if(cacheFile.exists()) { "old cached" } else { "bundled" })} copy" }
					FileBytesResult(readFileBytes(), shouldScheduleRefetch = true)
				} else {
					log(it) { "Failed to fetch file, with no other copies available :(" }
					DefaultEnabledSession()
				}
			}
	}

	/**
	 * Determines which language should be used for downloading/caching this file
	 */
	private fun getLanguage(): String =
		when(fileInfo) {
			StaticFileInfo.CONTENT_GUIDE -> ContentGuideManager.contentGuideLanguage
			else -> Locale.getDefault().language
		}

	/**
	 * Determines the regional variant of the language to use for the filename
	 */
	private fun getLocaleTag(): String =
		when(fileInfo) {
			StaticFileInfo.CONTENT_GUIDE -> ContentGuideManager.contentGuideLocale
			else -> LocaleOverrideManager.getCurrentLocale()
		}

	/**
	 * Checks if the file is past its expiry time
	 */
	private fun isCacheExpired(): Boolean {
		val cacheDuration = when {
			// Zero or a negative setting means the one-hour default. On a restricted network one
			// hour is raised to one day by maxOf, while a configured two days stays two days.
			config.refetchSectionsAndConfigJSONBackgroundDuration > 0 ->
				DateFormatter.toMillis(
					config.refetchSectionsAndConfigJSONBackgroundDuration)
			else -> DateUtils.HOUR_IN_MILLIS
		}.let {
			val networkManager = FlipboardManager.instance.networkManager
			if(networkManager.isRestricted()) {
				maxOf(it, DateUtils.DAY_IN_MILLIS)
			} else {
				it
			}
		}

		// Age is measured from the file's modification time, which the 304 branch refreshes.
		return System.currentTimeMillis() - cacheFile.lastModified() >= cacheDuration
	}

	/**
	 * Reads the cached file from disk, or if not available, the bundled file from
	 * assets, as a byte array
	 */
	private fun readFileBytes() = try {
		(if(cacheFile.exists()) {
			// The array is sized from available(); if fewer bytes arrive, readFully throws
			// EOFException, which the catch turns into null.
			FileInputStream(cacheFile)
		} else if(fileInfo.bundledAssetPath != null) {
			FlipboardManager.instance.assets2.open(fileInfo.bundledAssetPath)
		} else {
			null
		})?.use {
			// read file as a byte array
			ByteArray(it.available()).also { bytes ->
				DataInputStream(it).readFully(bytes)
			}
		}
	} catch(e: IOException) {
		log(e) { "Failed to load ${if(cacheFile.exists()) { "cached" } else { "bundled" }} file" }
		null
	}

	/**
	 * Sets up the cache file using the current cacheKey, and deletes the old
	 * cached file if the cacheKey changed
	 */
	private fun setupCacheFile() {
		log { "setting up cache file for lang=${getLanguage()}, locale=${getLocaleTag()}, " +
			"version=${FlipboardManager.instance.configProvider.version}" }

		// old and new file path. if cacheKey has changed, the config file
		// version must have changed (or language/locale has changed). either
		// way we have an old cached file lying around and need to delete it
		val newCacheKey = FileNameEncoder.encode("${fileInfo.filename}-${getLanguage()}-${getLocaleTag()}-${
			FlipboardManager.instance.configProvider.version
		}")

		// Assigned before the stored key is compared, so cacheFile always names the current key's
		// file, even while the old one is deleted.
		cacheKey = newCacheKey
		cacheFile = FlipboardManager.instance.sharedDir.let { File(it, cacheKey) }

		SettingsPreferences.getSettingsPrefs().getString(cacheKeyPrefName, null)?.let { oldCacheKey ->
			// a cache key was stored before
			if(oldCacheKey != newCacheKey) {
				// cache key has changed, delete the old file
				log { "Old cache file found, deleting..." }
				// Validators from the old key are dropped so the new file is never requested
				// conditionally with headers from another language or version.
				SettingsPreferences.getSettingsPrefs().edit().apply {
					remove(etagKey)
					remove(lastModifiedKey)
					remove(cacheKeyPrefName)
					apply()
				}

				FlipboardManager.instance.sharedDir.let {
					File(it, oldCacheKey)
				}.delete()
			}
		}
	}

	private fun log(throwable: Throwable? = null, message: () -> String) {
		if(logger.isEnabled()) {
			// The main logger keeps the bare tag; others append their own name.
			val tag = if(logger === Logger.main) Logger.tag() else "${Logger.tag()}: ${logger.name()}"
			val text = "[${fileInfo.filename}] ${message()}"
			if(throwable != null) {
				Log.d(tag, text, throwable)
			} else {
				Log.d(tag, text)
			}
		}
	}

	// public API:

	fun load(): Observable<out FileEvent> {
		// Rebuilt on every load so a language, locale or version change since construction picks a
		// new file.
		setupCacheFile()

		val networkAvailable = FlipboardManager.instance.networkManager.isConnected()

		if(networkAvailable) {
			// Offline, even an expired cache is used; a fresh enough cache skips the network.
			if(!cacheFile.exists() || isCacheExpired()) {
				return downloadFile()
			}
		}

		return if(cacheFile.exists() || fileInfo.bundledAssetPath != null) {
			log { "Using ${if(cacheFile.exists()) "cached" else "bundled"} copy " +
				"(network available = ${FlipboardManager.instance.networkManager.isConnected()}, " +
				"cache file exists = ${cacheFile.exists()}, " +
				"cache file expired = ${isCacheExpired()}, " +
				"bundled file exists = ${fileInfo.bundledAssetPath != null})" }
			// Served copies ask for a refetch because they may be stale.
			Observable.just(FileBytesResult(readFileBytes(), shouldScheduleRefetch = true))
		} else {
			// alert that this file doesn't exist and there are no other copies
			log { "No network and no copies available :(" }
			Observable.just(DefaultEnabledSession())
		}
	}
}
