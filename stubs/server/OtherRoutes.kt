// Stand-in for the app's other servers: the Flint ad server (FlintApi/ApiClients: query, metric, promoted content,
// brand-safety keys), the ATS identity service (ats/api: configuration, envelopes, bloom filters, geolocation) and Jira.
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

class OtherRoutes(private val store: Store) {
    private var queryCount = 0

    fun register(r: Routes) {
        registerFlint(r)
        registerAts(r)
        registerJira(r)
    }

    // ---- Flint ad server ----

    private fun registerFlint(r: Routes) {
        r.on("POST", "query") { req ->
            val queryId = "q${++queryCount}"
            val feedId = req.param("feed_id").orEmpty()
            store.adQueries += linkedMapOf("query_id" to queryId, "feed_id" to feedId, "page_index" to req.param("page_index"),
                "user_id" to req.param("user_id"), "eids" to req.param("eids"), "cust_params" to req.param("cust_params"),
                "ad_override" to req.param("ad_override"), "order_override" to req.param("order_override"),
                "ccpa_strings" to req.param("ccpa_strings"), "usnat_strings" to req.param("usnat_strings"))
            val content = store.feedItems(feedId, req.param("user_id")?.toLongOrNull() ?: 0)?.firstOrNull()
            // The ad override (a developer setting) names the kind of ad: "no-ad", "mraid" (a rich-media item), "image"
            // (a full-page image whose hot spot opens the story), "dfp_redirect" (an ad-manager ad); else a promoted story.
            val kind = if (content == null) "no-ad" else req.param("ad_override")?.ifBlank { null } ?: "native"
            val adType = if (kind == "no-ad" || kind == "image") kind else "native"
            val track = { event: String -> "${store.baseUrl}flint/track?event=$event&query_id=$queryId" }
            val ad = linkedMapOf<String, Any?>("ad_id" to queryCount, "query_id" to queryId, "ad_type" to adType,
                "sub_type" to (if (adType == "native") kind.takeIf { it == "dfp_redirect" } ?: "native" else null),
                "position" to req.int("page_index", 0) + maxOf(1, 3 - req.int("pages_since_last_ad", 0)),
                "min_pages_before_shown" to 2, "min_items_before_shown" to 3,
                "impression_value" to "impression-$queryId", "impression_tracking_urls" to listOf(track("impression")),
                "click_value" to "click-$queryId", "click_tracking_urls" to listOf(track("click")),
                "metric_values" to linkedMapOf("viewed" to "viewed-$queryId", "like" to "like-$queryId", "share" to "share-$queryId",
                    "flip" to "flip-$queryId", "playback_start" to "playback-start-$queryId"),
                "lineItemId" to (req.param("order_override")?.ifBlank { null } ?: "line-${feedId.hashCode().and(0xffff)}"),
                "creativeId" to "creative-$queryId", "brandsafety" to "${store.baseUrl}flint/brandsafety/${feedId.replace('/', '_')}.json",
                "vendor_verification_scripts" to emptyList<Any>(), "targeted" to (req.param("eids") != null))
            val title = "Sponsored: " + (content?.str("title") ?: content?.str("text"))
            val metrics = linkedMapOf("display" to "display-$queryId", "tap_to_expand" to "expand-$queryId", "collapse" to "collapse-$queryId")
            when (kind) {
                "native" -> ad["item"] = store.itemJson(content!!, feedId, 0).apply {
                    addProperty("id", "promoted-$queryId")
                    addProperty("title", title)
                    addProperty("isPromoted", true)
                    add("clickTrackingUrls", gson.toJsonTree(listOf(track("click"))))
                    add("metricValues", gson.toJsonTree(metrics))
                }
                "mraid" -> ad["item"] = linkedMapOf("type" to "mraid", "id" to "mraid-$queryId", "size" to mapOf("width" to 300, "height" to 250),
                    "script" to "<div onclick=\"mraid.open('${content!!.str("sourceURL")}')\">$title</div>",
                    "clickTrackingUrls" to listOf(track("click")), "metricValues" to metrics)
                "image" -> ad["assets"] = listOf(linkedMapOf("url" to "${store.baseUrl}img/ad-$queryId.png?w=640&h=960", "width" to 640, "height" to 960,
                    "hot_spots" to listOf(linkedMapOf("x" to 40, "y" to 40, "width" to 560, "height" to 880, "click_url" to content!!.str("sourceURL")))))
            }
            json(ok("query_id" to queryId, "ads" to listOf(ad)))
        }
        r.on("POST", "metric") { req ->
            store.adMetrics += linkedMapOf("metric_value" to req.param("metric_value"), "metric_duration" to req.param("metric_duration"),
                "metric_timestamp" to req.param("metric_timestamp"), "num_engagements" to req.param("num_engagements"))
            json(ok())
        }
        r.on("GET", "ads/content/v1/url") { req ->
            val feedId = req.param("id").orEmpty()
            val source = store.feedItems(feedId, 0) ?: store.sections.values.first().itemIds.mapNotNull { store.items[it] }
            val items = source.take(4).map { store.itemJson(it, feedId, 0) }
            val promoted = when (req.param("filter")) {
                "collection", "group" -> JsonObject().apply {
                    addProperty("id", "collection-${req.param("line_item_id")}")
                    addProperty("type", "group")
                    addProperty("title", store.sectionJson(feedId, 0)?.get("title") as? String ?: "Featured")
                    add("items", gson.toJsonTree(items))
                }
                "section", "storyboard" -> gson.toJsonTree(linkedMapOf("id" to "storyboard-${req.param("line_item_id")}", "type" to "section",
                    "title" to (store.sectionJson(feedId, 0)?.get("title") ?: "Featured"), "remoteid" to feedId, "feedType" to "storyboard",
                    "section" to store.sectionJson(feedId, 0))).asJsonObject
                else -> items.firstOrNull()
            }
            promoted?.addProperty("creativeId", req.param("creative_id"))
            json(ok("stream" to listOfNotNull(promoted)))
        }
        r.on("GET", "flint/brandsafety/([^/]+)\\.json") { req ->
            val flaggedUrls = store.flagged.mapNotNull { it["url"] }
            val domains = store.items.values.filter { it.str("sourceURL") in flaggedUrls }.mapNotNull { it.str("sourceDomain") }.distinct()
            json(linkedMapOf("feed_id" to req.groups[0].replace('_', '/'), "domains" to domains,
                "keywords" to mapOf("en" to listOf("disaster", "tragedy", "violence"))))
        }
        r.on("GET", "flint/track") { req -> store.trackedUrls += "flint/track?" + req.query.entries.joinToString("&") { "${it.key}=${it.value.firstOrNull()}" }; Res(200, ByteArray(0)) }
    }

    // ---- ATS identity service ----

    private fun registerAts(r: Routes) {
        r.on("GET", "") { json(store.geolocation) }
        r.on("GET", "ats/ats_on_device_selmemex\\.json") { req ->
            if (req.header("lr-ats-sdk-version") == null) return@on json(linkedMapOf("message" to "missing lr-ats-sdk-version"), 400)
            json(linkedMapOf("configurationId" to "stand-in-config", "enabledCountries" to listOf("US", "CA", "GB", "DE", "FR"),
                "syncConfiguration" to linkedMapOf("isAutomaticSyncEnabled" to true, "syncIntervalHours" to 24),
                "envelopeRefreshIntervalHours" to 24, "isTestMode" to false, "sdkVersion" to req.header("lr-ats-sdk-version")))
        }
        r.on("GET", "ats/identity/v2/envelope") { req ->
            val hashes = req.query["iv"].orEmpty().filter { it.isNotBlank() }
            if (hashes.isEmpty()) return@on json(linkedMapOf("message" to "no identifier given"), 400)
            val base = sha256("${req.param("pid")}|" + req.query["it"].orEmpty().zip(hashes).joinToString(",") { "${it.first}:${it.second}" })
            hashes.forEach { store.envelopes[it] = base }
            json(envelope(base))
        }
        r.on("GET", "ats/identity/v2/envelope/refresh") { req ->
            val old = req.query["iv"].orEmpty().firstOrNull { it.isNotBlank() } ?: return@on json(linkedMapOf("message" to "no envelope given"), 400)
            val base = sha256("$old|${store.newId()}")
            store.envelopes.entries.filter { it.value == old.removePrefix("lr-") }.forEach { it.setValue(base) }
            json(envelope(base))
        }
        r.on("GET", "ats/get-active-deals/([^/]+)") { req ->
            if (req.header("sdk-access-key").isNullOrBlank()) return@on json(linkedMapOf("message" to "missing sdk-access-key"), 401)
            json(listOf("news-readers", "tech-readers").mapIndexed { i, deal ->
                val bits = bloomFilter(deal)
                linkedMapOf("dealId" to deal, "dealName" to deal.replace('-', ' '), "status" to "active", "version" to store.envelopes.size + 1,
                    "expiryDate" to (store.now() + 86400) * 1000, "salt" to "salt-$deal", "inputSize" to store.envelopes.size,
                    "sizeInBytes" to bits.size, "dateCreated" to store.now() * 1000, "accuracy" to 0.01, "creator" to "stand-in",
                    "configurationId" to req.groups[0], "url" to "${store.baseUrl}ats/bloom-filters/$deal", "index" to i)
            })
        }
        r.on("GET", "ats/bloom-filters/([^/]+)") { req -> Res(200, bloomFilter(req.groups[0]), "application/octet-stream") }
        r.on("POST", "ats/debug.*") { Res(200, ByteArray(0)) }
    }

    private fun envelope(base: String): Map<String, Any?> = linkedMapOf(
        "envelope" to "lr-$base", "envelope19" to "19-" + sha256("19$base").take(40), "envelope24" to "24-" + sha256("24$base").take(40),
        "envelope25" to "25-" + sha256("25$base").take(40), "envelope26" to "26-" + sha256("26$base").take(40),
        "envelope27" to "27-" + sha256("27$base").take(40), "lastRefreshTime" to store.now() * 1000, "createdAt" to store.now() * 1000)

    /** 1024 bits, three salted SHA-256 positions for each identifier hash the service has seen. */
    private fun bloomFilter(deal: String): ByteArray {
        val bits = ByteArray(128)
        for (id in store.envelopes.keys) {
            val digest = MessageDigest.getInstance("SHA-256").digest("salt-$deal$id".toByteArray())
            for (k in 0 until 3) {
                val pos = ((digest[k * 2].toInt() and 0xff) shl 8 or (digest[k * 2 + 1].toInt() and 0xff)) % 1024
                bits[pos / 8] = (bits[pos / 8].toInt() or (1 shl (pos % 8))).toByte()
            }
        }
        return bits
    }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- Jira ----

    private fun registerJira(r: Routes) {
        // The app's Jira client reaches the tracker under the Flap base URL setting.
        val api = "rest/api/2/"
        r.on("GET", "${api}user/search") { req ->
            val q = req.param("query").orEmpty().lowercase()
            json(store.jiraUsers.filter { u -> listOf("name", "displayName", "emailAddress").any { (u[it] as? String)?.lowercase()?.contains(q) == true } })
        }
        r.on("POST", "${api}issue") { req ->
            val fields = JsonParser.parseString(req.bodyText()).asJsonObject.getAsJsonObject("fields") ?: JsonObject()
            val missing = listOf("summary", "description").filter { fields.str(it).isNullOrBlank() } + listOf("project").filter { !fields.has(it) }
            if (missing.isNotEmpty()) return@on json(linkedMapOf("errorMessages" to emptyList<String>(), "errors" to missing.associateWith { "required" }), 400)
            val issue = Issue("FL-${store.issues.size + 1}", fields)
            store.issues += issue
            json(linkedMapOf("id" to (10000 + store.issues.size).toString(), "key" to issue.key, "self" to "${store.baseUrl}${api}issue/${issue.key}"), 201)
        }
        r.on("POST", "${api}issue/([^/]+)/attachments") { req ->
            if (req.header("X-Atlassian-Token") != "no-check") return@on json(linkedMapOf("errorMessages" to listOf("XSRF check failed")), 403)
            val issue = store.issues.firstOrNull { it.key == req.groups[0] } ?: return@on json(linkedMapOf("errorMessages" to listOf("Issue does not exist")), 404)
            val added = parseMultipart(req).filter { it.filename != null }.map { part ->
                Attachment(store.newId().toInt(), part.filename!!, part.contentType ?: "application/octet-stream", part.bytes).also { issue.attachments += it }
            }
            json(added.map { attachmentJson(it) })
        }
        r.on("GET", "${api}issue/([^/]+)") { req ->
            val issue = store.issues.firstOrNull { it.key == req.groups[0] } ?: return@on json(linkedMapOf("errorMessages" to listOf("Issue does not exist")), 404)
            json(issueJson(issue))
        }
        r.on("GET", "${api}search") { json(linkedMapOf("total" to store.issues.size, "issues" to store.issues.map { issueJson(it) })) }
        r.on("GET", "jira/secure/attachment/(\\d+)/.*") { req ->
            val attachment = store.issues.flatMap { it.attachments }.firstOrNull { it.id.toString() == req.groups[0] }
                ?: return@on json(linkedMapOf("errorMessages" to listOf("Attachment does not exist")), 404)
            Res(200, attachment.bytes, attachment.mimeType)
        }
    }

    private fun attachmentJson(a: Attachment): Map<String, Any?> {
        val url = "${store.baseUrl}jira/secure/attachment/${a.id}/${a.filename}"
        return linkedMapOf("id" to a.id.toString(), "filename" to a.filename, "size" to a.bytes.size, "mimeType" to a.mimeType, "content" to url, "jsonUrl" to url)
    }

    private fun issueJson(issue: Issue): Map<String, Any?> {
        val fields = issue.fields.deepCopy()
        fields.add("attachment", gson.toJsonTree(issue.attachments.map { attachmentJson(it) }))
        return linkedMapOf("id" to issue.key.removePrefix("FL-"), "key" to issue.key, "self" to "${store.baseUrl}rest/api/2/issue/${issue.key}", "fields" to fields)
    }
}
