// Stand-in for the state kept by the app's servers (accounts, sections and items, comments, likes, flips,
// magazines, boards, static files, ads, identity data, issues, push tokens): one shared in-memory store.
package stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class User(val uid: Long, var username: String, var realName: String, var email: String?, var password: String?) {
    var description: String? = null
    var image: String? = null
    var privateProfile = false
    var apEnabled = false
    /** Other services this account logged in with: service -> that service's user id. */
    val services = linkedMapOf<String, String>()
    val follows = linkedSetOf<String>()
    val blocks = linkedSetOf<String>()
    val favorites = mutableListOf<MutableMap<String, Any?>>()
    var favoritesVersion = 1
    var stateRevision = 0
    var stateData: JsonElement? = null
    /** The sections on the user's home: its state's tocSections. */
    val homeSections: List<String> get() = (stateData as? JsonObject)?.getAsJsonArray("tocSections")?.mapNotNull { (it as? JsonObject)?.str("remoteid") }.orEmpty()
    val pushTokens = linkedSetOf<String>()
    val bookmarks = linkedSetOf<String>()
    val negativePreferences = mutableListOf<Map<String, String?>>()
}

class Section(val remoteid: String, var title: String, val feedType: String, val service: String, var description: String?) {
    val itemIds = mutableListOf<String>()
    /** A topic space's sub-tabs (section remote ids), sent as a sidebar group drawn as tabs. */
    val tabs = mutableListOf<String>()
    /** What the section tells its ads (its ad-manager ad unit), as the JSON text the feed sends. */
    var adhints: String? = null
}

class Magazine(val target: String, var ownerUid: Long, var title: String, var description: String?, var visibility: String) {
    var community = false
    var contributorsCanInviteOthers = false
    var pinnedItem: String? = null
    var coverItemId: String? = null
    val contributors = linkedSetOf<Long>()
    /** Readers invited to contribute -> the token of their invite. */
    val invites = linkedMapOf<Long, String>()
    val members = linkedSetOf<Long>()
    /** When the store made it, epoch ms (as the app reads it). */
    val created = System.currentTimeMillis()
    /** Newest flip first. */
    val itemIds = mutableListOf<String>()
    val remoteid get() = "flipboard/magazine/$target"
}

class Board(val boardId: String, val ownerUid: Long, var title: String, var description: String?) {
    var version = 1
    var ranking: String? = null
    var rootTopic: String? = null
    val subsections = mutableListOf<String>()
    val exclusions = mutableListOf<String>()
    /** The board's filter query as the app sends it: a group (AND) of conditions that keep items in ANY / NONE of their section ids. */
    var filter: JsonObject? = null
    val remoteid get() = "flipboard/board/$boardId"
}

class Comment(val id: String, val socialId: String, val uid: Long, val text: String, val parentId: String?, val dateCreated: Long, val links: List<String>)

class Share(val uid: Long, val target: String, val itemId: String, val text: String?, val dateCreated: Long)

class StaticFile(val bytes: ByteArray, val etag: String, val lastModified: Long)

class Issue(val key: String, val fields: JsonObject) {
    val attachments = mutableListOf<Attachment>()
}

class Attachment(val id: Int, val filename: String, val mimeType: String, val bytes: ByteArray)

class Store {
    lateinit var baseUrl: String
    private var nextId = 2000L
    fun newId(): Long = ++nextId
    fun now(): Long = System.currentTimeMillis() / 1000

    val users = linkedMapOf<Long, User>()
    val sections = linkedMapOf<String, Section>()
    /** Every item by id, as shipped in the data files or created by a flip. */
    val items = linkedMapOf<String, JsonObject>()
    val magazines = linkedMapOf<String, Magazine>()
    val boards = linkedMapOf<String, Board>()
    val comments = mutableListOf<Comment>()
    val likes = linkedMapOf<String, LinkedHashSet<Long>>()
    /** User id (anonymous ones too) -> magazines (remote ids) whose bell notifications it turned on. */
    val bells = linkedMapOf<Long, LinkedHashSet<String>>()
    val shares = mutableListOf<Share>()
    val magicLinks = linkedMapOf<String, String>()
    val flagged = mutableListOf<Map<String, String?>>()
    val staticFiles = linkedMapOf<String, StaticFile>()
    val adQueries = mutableListOf<Map<String, String?>>()
    val adMetrics = mutableListOf<Map<String, String?>>()
    val trackedUrls = mutableListOf<String>()
    val uploads = linkedMapOf<String, ByteArray>()
    /** Identifier hash -> envelope, for every identifier the identity service has seen. */
    val envelopes = linkedMapOf<String, String>()
    /** The country and region where the identity service places this machine (all its clients are on loopback). */
    var geolocation = linkedMapOf("country" to "US", "region" to "CA")
    val issues = mutableListOf<Issue>()
    val jiraUsers = mutableListOf<Map<String, Any?>>()
    /** The user communications (tips, education pages) the app can fetch, as the data file gives them. */
    val edus = mutableListOf<JsonObject>()
    /** Usage (analytics) events the app uploaded, in order of arrival. */
    val usageEvents = mutableListOf<JsonObject>()
    /** Reader (user id, or device id when anonymous) -> the sections its cover stories draw from (the app's coverSections). */
    val coverSources = linkedMapOf<String, List<String>>()
    val requests = ArrayDeque<String>()

    fun log(req: Req) {
        synchronized(requests) {
            requests.addLast("${req.method} /${req.path}")
            if (requests.size > 500) requests.removeFirst()
        }
    }

    fun magicLinkToken(email: String): String? = synchronized(this) { magicLinks[email.lowercase()] }

    /** Replaces a static file; its ETag and Last-Modified change with it. */
    fun putStaticFile(name: String, bytes: ByteArray) = synchronized(this) {
        staticFiles[name] = StaticFile(bytes, "\"" + sha1(bytes).take(16) + "\"", maxOf(now(), (staticFiles[name]?.lastModified ?: 0) + 1))
    }

    // ---- data files ----

    private fun readData(name: String): String {
        val text = Store::class.java.getResourceAsStream("/stubserver/$name")?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: File("stubs/server/data/$name").readText()
        return text.replace("{base}", baseUrl)
    }

    fun load() {
        val sectionData = JsonParser.parseString(readData("sections.json")).asJsonObject
        for (s in sectionData.getAsJsonArray("sections")) {
            val o = s.asJsonObject
            val section = Section(o.str("remoteid")!!, o.str("title")!!, o.str("feedType") ?: "topic", o.str("service") ?: "flipboard", o.str("description"))
            section.adhints = o.get("adhints")?.toString()
            for (i in o.getAsJsonArray("items")) {
                val item = i.asJsonObject
                val id = item.str("id")!!
                item.addProperty("socialActivityId", "flap-$id")
                items[id] = item
                section.itemIds += id
            }
            o.getAsJsonArray("tabs")?.forEach { section.tabs += it.asString }
            sections[section.remoteid] = section
        }
        val people = JsonParser.parseString(readData("users.json")).asJsonObject
        for (u in people.getAsJsonArray("users")) {
            val o = u.asJsonObject
            val user = User(o.get("userid").asLong, o.str("username")!!, o.str("realName")!!, o.str("email"), o.str("password"))
            user.description = o.str("description")
            o.getAsJsonArray("follows")?.forEach { user.follows += it.asString }
            user.image = "${baseUrl}img/avatar-${user.username}.png"
            // An account has the state its first launch left on the server: the News topic on its home, and what users.json adds
            user.stateData = tocState(listOf("sstream/news")).apply { o.getAsJsonObject("state")?.entrySet()?.forEach { (k, v) -> add(k, v) } }
            user.stateRevision = 1
            users[user.uid] = user
        }
        for (m in people.getAsJsonArray("magazines")) {
            val o = m.asJsonObject
            val magazine = Magazine(o.str("target")!!, o.get("owner").asLong, o.str("title")!!, o.str("description"), o.str("magazineVisibility") ?: "public")
            magazine.community = o.get("community")?.asBoolean ?: false
            o.getAsJsonArray("contributors")?.forEach { magazine.contributors += it.asLong }
            o.getAsJsonArray("members")?.forEach { magazine.members += it.asLong }
            o.getAsJsonArray("invites")?.forEach { magazine.invites[it.asLong] = "invite-${magazine.target}-${it.asLong}" }
            magazines[magazine.target] = magazine
            o.getAsJsonArray("flips")?.forEach { flip(magazine.ownerUid, magazine, it.asString, null) }
        }
        for (c in people.getAsJsonArray("comments")) {
            val o = c.asJsonObject
            comments += Comment("c${newId()}", "flap-" + o.str("item"), o.get("userid").asLong, o.str("text")!!, null, now() - 3600, emptyList())
        }
        JsonParser.parseString(readData("edus.json")).asJsonObject.getAsJsonArray("edus").forEach { edus += it.asJsonObject }
        for (name in listOf("config.json", "services.json", "dynamicStrings.json", "contentGuide.json", "sectionTemplates.json")) {
            putStaticFile(name, readData("static/$name").toByteArray(Charsets.UTF_8))
        }
        users.values.forEach { jiraUsers += jiraUser(it) }
    }

    // ---- lookups ----

    fun user(uid: Long): User? = users[uid]
    fun userByLogin(login: String?): User? = users.values.firstOrNull { it.email.equals(login, true) || it.username.equals(login, true) }
    fun itemBySocialId(socialId: String?): JsonObject? = items.values.firstOrNull { it.str("socialActivityId") == socialId || it.str("id") == socialId }
    /** The magazine of a target or a remote id (the user's magazine lists give it with an "auth/" prefix). */
    fun magazineFor(target: String?): Magazine? = target?.removePrefix("auth/")?.let { t -> magazines[t] ?: magazines.values.firstOrNull { it.remoteid == t } }

    /** Copies an item into a magazine as a new flip and records the share. */
    fun flip(uid: Long, magazine: Magazine, itemIdOrUrl: String, text: String?): JsonObject {
        val source = items[itemIdOrUrl] ?: itemBySocialId(itemIdOrUrl) ?: items.values.firstOrNull { it.str("sourceURL") == itemIdOrUrl }
        val id = "flip-${newId()}"
        val flip = source?.deepCopy() ?: JsonObject().apply {
            addProperty("type", "post")
            addProperty("title", itemIdOrUrl)
            addProperty("sourceURL", itemIdOrUrl)
            addProperty("sourceDomain", itemIdOrUrl.substringAfter("://").substringBefore('/'))
        }
        flip.addProperty("id", id)
        flip.addProperty("socialActivityId", "flap-$id")
        flip.addProperty("dateCreated", now())
        if (text != null) flip.addProperty("text", text)
        items[id] = flip
        magazine.itemIds.add(0, id)
        shares += Share(uid, magazine.target, source?.str("id") ?: id, text, now())
        return flip
    }

    /** The items of a feed, computed from the current state. */
    fun feedItems(remoteid: String, viewer: Long, reader: String = viewer.toString()): List<JsonObject>? {
        val hidden = users[viewer]?.negativePreferences?.mapNotNull { it["entity"] }.orEmpty().toSet()
        val ids: List<String> = when {
            // The newest items of the sections the reader follows: those its first refresh named, its follows, the sections on its home (its state)
            remoteid == COVER_STORIES -> (coverSources[reader].orEmpty() + users[viewer]?.follows.orEmpty() + users[viewer]?.homeSections.orEmpty()).distinct()
                .flatMap { feedItems(it, viewer).orEmpty() }.sortedByDescending { it.get("dateCreated")?.asLong ?: 0 }.map { it.str("id")!! }.distinct()
            sections.containsKey(remoteid) -> sections[remoteid]!!.itemIds
            remoteid.removePrefix("auth/").startsWith("flipboard/magazine/") -> magazineFor(remoteid)?.itemIds ?: return null
            remoteid.startsWith("flipboard/board/") -> {
                val board = boards[remoteid.substringAfterLast('/')] ?: return null
                val lists = board.subsections.mapNotNull { feedItems(it, viewer)?.map { item -> item.str("id")!! } }
                (0 until (lists.maxOfOrNull { it.size } ?: 0)).flatMap { i -> lists.mapNotNull { it.getOrNull(i) } }.distinct()
                    .filter { id -> items[id]?.str("sourceDomain") !in board.exclusions && passes(board.filter, id, viewer) }
                    .let { ids -> if (board.ranking == "age") ids.sortedByDescending { items[it]?.get("dateCreated")?.asLong ?: 0 } else ids }
            }
            remoteid.startsWith("flipboard/source/") -> items.values.filter { it.str("sourceDomain") == remoteid.substringAfter("flipboard/source/") && !it.str("id")!!.startsWith("flip-") }.map { it.str("id")!! }
            remoteid.startsWith("flipboard/user/") -> {
                val uid = remoteid.substringAfterLast('/').toLongOrNull() ?: return null
                magazines.values.filter { it.ownerUid == uid && (it.visibility == "public" || uid == viewer) }.flatMap { it.itemIds }
            }
            likesListOwner(remoteid) != null -> items.values.filter { likes[it.str("socialActivityId")]?.contains(likesListOwner(remoteid)) == true }.map { it.str("id")!! }
            remoteid.contains("curator/notifications") || remoteid.contains("curator%2Fnotifications") ->
                return notifications(remoteid.substringAfterLast('/').substringAfterLast("%2F"), viewer)
            else -> return null
        }
        return ids.mapNotNull { items[it] }.filter { it.str("id") !in hidden && it.str("sourceDomain") !in hidden }
    }

    /**
     * A tab of [viewer]'s notifications inbox ("activity2", "conversations", "content"), newest first: others' comments
     * and likes on the viewer's flips, their comments alone, and the flips in magazines whose bell the viewer turned on.
     */
    fun notifications(tab: String, viewer: Long): List<JsonObject> {
        val out = mutableListOf<Map<String, Any?>>()
        fun note(id: String, type: String, who: User?, text: String, date: Long, item: JsonObject, magazine: Magazine, link: Boolean) {
            out += linkedMapOf<String, Any?>("id" to id, "socialActivityId" to id, "type" to "notification", "notificationType" to type,
                "text" to text, "dateCreated" to date, "service" to "flipboard", "referredByItems" to listOf(itemJson(item, magazine.remoteid, viewer)),
                "sectionLinks" to listOfNotNull(if (link) sectionLink(magazine.remoteid, magazine.title, "magazine", userID = magazine.ownerUid) else null)) + author(who)
        }
        if (tab == "content") {
            bells[viewer].orEmpty().mapNotNull { magazineFor(it) }.forEach { m ->
                val owner = users[m.ownerUid]
                m.itemIds.mapNotNull { items[it] }.forEach { note("note-add-${it.str("id")}", "add", owner, "${owner?.realName} added ${it.str("title")} to ${m.title}", it.get("dateCreated")?.asLong ?: now(), it, m, true) }
            }
        } else {
            magazines.values.filter { it.ownerUid == viewer }.forEach { m ->
                m.itemIds.mapNotNull { items[it] }.forEach { item ->
                    val socialId = item.str("socialActivityId")
                    comments.filter { it.socialId == socialId && it.uid != viewer }.forEach { c ->
                        note("note-${c.id}", "comment", users[c.uid], "${users[c.uid]?.realName} commented: ${c.text}", c.dateCreated, item, m, false)
                    }
                    if (tab == "activity2") likes[socialId].orEmpty().filter { it != viewer }.forEach { uid ->
                        note("note-like-$uid-${item.str("id")}", "like", users[uid], "${users[uid]?.realName} liked ${item.str("title")}", now(), item, m, false)
                    }
                }
            }
        }
        return out.sortedByDescending { it["dateCreated"] as Long }.map { gson.toJsonTree(it).asJsonObject }
    }

    /** Whether an item passes a board's filter: a group needs all its parts, ANY one of its ids (none named: any item), NONE none of them. */
    private fun passes(query: JsonObject?, itemId: String, viewer: Long): Boolean {
        val ids = query?.getAsJsonArray("ids")?.map { it.asString }.orEmpty()
        val holds = { id: String -> id == "domain/" + items[itemId]?.str("sourceDomain") || feedItems(id, viewer)?.any { it.str("id") == itemId } == true }
        return when (query?.str("match")) {
            "AND" -> query.getAsJsonArray("group").all { passes(it.asJsonObject, itemId, viewer) }
            "ANY" -> ids.isEmpty() || ids.any(holds)
            "NONE" -> ids.none(holds)
            else -> true
        }
    }

    // ---- JSON shapes (the field names the app's models read) ----

    fun image(url: String, width: Int, height: Int): Map<String, Any?> {
        val sep = if (url.contains('?')) '&' else '?'
        return linkedMapOf(
            "smallURL" to "$url${sep}w=${width / 4}&h=${height / 4}", "mediumURL" to "$url${sep}w=${width / 2}&h=${height / 2}",
            "largeURL" to "$url${sep}w=$width&h=$height", "xlargeURL" to "$url${sep}w=${width * 2}&h=${height * 2}",
            "original_width" to width, "original_height" to height)
    }

    fun avatar(user: User): Map<String, Any?> = image(user.image ?: "${baseUrl}img/avatar-${user.uid}.png", 96, 96)

    /** A feed item as sent to [viewer], with its section id, counts and liked flag. */
    fun itemJson(item: JsonObject, sectionId: String?, viewer: Long): JsonObject {
        val out = item.deepCopy()
        if (sectionId != null) out.addProperty("sectionID", sectionId)
        val socialId = item.str("socialActivityId")!!
        // the id that likes (and removals) of the item go by
        out.addProperty("flipboardSocialId", socialId)
        out.add("commentary", gson.toJsonTree(activity(socialId, viewer, summary = true)))
        out.addProperty("isLiked", likes[socialId]?.contains(viewer) == true)
        return out
    }

    fun sectionLink(remoteid: String, title: String?, type: String, service: String = "flipboard", userID: Long? = null,
                    image: Map<String, Any?>? = null, description: String? = null, viewer: Long = 0, feedType: String = type): MutableMap<String, Any?> = linkedMapOf(
        "remoteid" to remoteid, "title" to title, "type" to type, "feedType" to feedType, "service" to service, "userID" to userID?.toString(),
        "image" to image, "description" to description, "isFollowingAuthor" to (users[viewer]?.follows?.contains(remoteid) == true))

    /** Section metadata ("FeedSection"), for meta items and section items. */
    fun sectionJson(remoteid: String, viewer: Long): MutableMap<String, Any?>? {
        if (remoteid == COVER_STORIES) return linkedMapOf("remoteid" to remoteid, "title" to "Cover Stories", "feedType" to "coverstories", "service" to "flipboard")
        sections[remoteid]?.let { s ->
            return linkedMapOf("remoteid" to s.remoteid, "title" to s.title, "feedType" to s.feedType, "service" to s.service,
                "description" to s.description, "socialId" to "flap-section-${s.remoteid}",
                "tileImage" to image("${baseUrl}img/section-${s.remoteid.substringAfterLast('/')}.png", 600, 400),
                "followers" to users.values.count { remoteid in it.follows || remoteid in it.homeSections }, "_private" to false, "canShare" to true, "canAddToFlipboard" to true,
                "adhints" to s.adhints, "sourceURL" to "${baseUrl}section/${s.remoteid}")
        }
        magazineFor(remoteid)?.let { m ->
            val owner = users[m.ownerUid]
            return (magazineJson(m, viewer) + mapOf("remoteid" to remoteid, "socialId" to "flap-section-${m.remoteid}", "_private" to (m.visibility == "private"),
                "canShare" to (m.visibility == "public"), "isMember" to (viewer in m.members || viewer == m.ownerUid),
                "joinTarget" to m.target, "authorURL" to owner?.let { "${baseUrl}profile/${it.username}" },
                "sourceURL" to "${baseUrl}magazine/${m.target}", "authorDescription" to m.description,
                "followers" to users.values.count { m.remoteid in it.follows })).toMutableMap()
        }
        if (remoteid.startsWith("flipboard/board/")) {
            val b = boards[remoteid.substringAfterLast('/')] ?: return null
            return linkedMapOf("remoteid" to b.remoteid, "title" to b.title, "feedType" to "board", "service" to "flipboard", "description" to b.description, "boardId" to b.boardId)
        }
        if (remoteid.startsWith("flipboard/user/")) {
            val u = users[remoteid.substringAfterLast('/').toLongOrNull()] ?: return null
            return linkedMapOf("remoteid" to remoteid, "title" to u.realName, "feedType" to "profile", "service" to "flipboard",
                "authorDisplayName" to u.realName, "authorUsername" to u.username, "authorImage" to avatar(u),
                "authorDescription" to u.description, "_private" to u.privateProfile, "followers" to users.values.count { remoteid in it.follows },
                "sourceURL" to "${baseUrl}profile/${u.username}")
        }
        if (remoteid.startsWith("flipboard/source/")) {
            val domain = remoteid.substringAfter("flipboard/source/")
            return linkedMapOf("remoteid" to remoteid, "title" to domain, "feedType" to "source", "service" to "flipboard", "sourceURL" to "https://$domain/")
        }
        if (likesListOwner(remoteid) != null) return linkedMapOf("remoteid" to remoteid, "title" to "Likes", "feedType" to "list", "service" to "flipboard")
        return null
    }

    /** The user whose liked items the list [remoteid] ("flipboard/list/likes/<uid>", its slashes encoded as the app sends them) holds. */
    fun likesListOwner(remoteid: String): Long? = Regex("flipboard/list(?:/|%2F)likes(?:/|%2F)(\\d+)").matchEntire(remoteid)?.groupValues?.get(1)?.toLong()

    fun userService(user: User): Map<String, Any?> = linkedMapOf(
        "service" to "flipboard", "userid" to user.uid.toString(), "screenname" to user.username, "name" to user.realName,
        "email" to user.email, "profileImageUrl" to avatar(user)["mediumURL"], "description" to user.description,
        "profileSection" to sectionLink("flipboard/user/${user.uid}", user.realName, "profile", userID = user.uid))

    /** The "UserInfo" shape answered by login, sign-up, profile and userInfo calls. */
    fun userInfo(user: User): MutableMap<String, Any?> = ok(
        "userid" to user.uid, "username" to user.username, "realName" to user.realName, "email" to user.email,
        "description" to user.description, "image" to avatar(user), "privateProfile" to user.privateProfile,
        "apEligible" to true, "apEnabled" to user.apEnabled,
        "myServices" to listOf(userService(user)) + user.services.map { (service, id) ->
            linkedMapOf("service" to service, "userid" to id, "screenname" to user.username, "name" to user.realName) },
        "magazines" to magazines.values.filter { it.ownerUid == user.uid }.map { magazineJson(it, user.uid) },
        "experiments" to emptyMap<String, Any>(),
        "states" to listOf(stateJson(user)),
        "userState" to linkedMapOf("magazineCount" to magazines.values.count { it.ownerUid == user.uid },
            "likeCount" to likes.values.count { user.uid in it }, "commentCount" to comments.count { it.uid == user.uid },
            "followingCount" to user.follows.size, "followerCount" to users.values.count { "flipboard/user/${user.uid}" in it.follows }))

    /** A user state whose home (TOC) holds the sections [remoteids]. */
    fun tocState(remoteids: List<String>): JsonObject = gson.toJsonTree(mapOf("tocSections" to remoteids.map { id ->
        linkedMapOf("remoteid" to id, "title" to sections[id]?.title, "feedType" to sections[id]?.feedType, "service" to "flipboard") })).asJsonObject

    fun stateJson(user: User): MutableMap<String, Any?> = linkedMapOf(
        "type" to "user", "userid" to user.uid, "revision" to user.stateRevision,
        "state" to user.stateData?.let { linkedMapOf("revision" to user.stateRevision, "data" to it) })

    fun author(user: User?): Map<String, Any?> = linkedMapOf(
        "userid" to user?.uid?.toString(), "authorDisplayName" to user?.realName, "authorUsername" to user?.username,
        "authorImage" to user?.let { avatar(it) }, "authorDescription" to user?.description)

    /** The sidebar item of a topic space: its sub-tabs, one section link each. */
    fun tabsSidebar(remoteid: String, viewer: Long): Map<String, Any?>? = sections[remoteid]?.tabs?.takeIf { it.isNotEmpty() }?.let { tabs ->
        linkedMapOf("type" to "sidebar", "sectionID" to remoteid, "groupId" to "tabs", "renderHints" to listOf(mapOf("type" to "tabs")),
            "items" to tabs.mapNotNull { sectionJson(it, viewer) }.map { linkedMapOf("type" to "section", "section" to it) })
    }

    fun magazineJson(m: Magazine, viewer: Long): MutableMap<String, Any?> {
        val cover = (m.coverItemId ?: m.itemIds.firstOrNull())?.let { items[it]?.getAsJsonObject("image") }
        return linkedMapOf("remoteid" to "auth/${m.remoteid}", "magazineTarget" to m.target, "title" to m.title, "description" to m.description,
            "magazineVisibility" to m.visibility, "feedType" to "magazine", "service" to "flipboard",
            "image" to (cover ?: image("${baseUrl}img/magazine-${m.target}.png", 600, 400)),
            "imageURL" to (cover?.get("mediumURL")?.asString ?: "${baseUrl}img/magazine-${m.target}.png?w=300&h=200"),
            "author" to author(users[m.ownerUid]), "magazineContributorsCanInviteOthers" to m.contributorsCanInviteOthers,
            "magazinePinnedItem" to m.pinnedItem, "isCommunityGroup" to m.community,
            "itemCount" to m.itemIds.size, "contributorCount" to m.contributors.size, "memberCount" to m.members.size,
            "isContributor" to (viewer in m.contributors), "magazineDateCreated" to m.created)
    }

    /** The sidebar group of a profile's feed: the user's magazines the viewer may see, and the profile's follower count. */
    fun magazinesSidebarJson(remoteid: String, viewer: Long): Map<String, Any?>? {
        val uid = remoteid.takeIf { it.startsWith("flipboard/user/") }?.substringAfterLast('/')?.toLongOrNull() ?: return null
        val shown = magazines.values.filter { it.ownerUid == uid && (it.visibility == "public" || uid == viewer) }
        return linkedMapOf("type" to "sidebar", "sectionID" to remoteid, "sidebarType" to "group", "groupId" to "magazines-$uid", "groupType" to "magazines",
            "title" to "Magazines", "items" to shown.map { magazineJson(it, viewer) + author(users[it.ownerUid]) },
            "metrics" to listOf(users.values.count { remoteid in it.follows }.let { n -> linkedMapOf("type" to "follower", "value" to n.toString(), "raw" to n) }))
    }

    /** A magazine's people: its owner, then a community's members or a magazine's contributors. */
    fun people(m: Magazine): List<Long> = (listOf(m.ownerUid) + if (m.community) m.members else m.contributors).distinct()

    /** The sidebar group of a magazine's feed that a community's header and the members sheet draw: its member count, which opens the members sheet. */
    fun communitySidebarJson(remoteid: String): Map<String, Any?>? {
        val m = magazineFor(remoteid) ?: return null
        val count = people(m).size
        return linkedMapOf("type" to "sidebar", "sectionID" to remoteid, "groupId" to "community-${m.target}", "groupType" to "magazines",
            "renderHints" to listOf(mapOf("type" to "sidebar")), "items" to emptyList<Any>(),
            "metrics" to listOf(linkedMapOf("type" to "contributors", "value" to count.toString(), "raw" to count)))
    }

    /** The viewer's pending invite to contribute to the magazine [remoteid], as the feed's meta item brings it. */
    fun inviteJson(remoteid: String, viewer: Long): Map<String, Any?>? {
        val m = magazineFor(remoteid) ?: return null
        val token = m.invites[viewer] ?: return null
        return linkedMapOf("inviteToken" to token, "magazineTarget" to m.target, "title" to m.title,
            "description" to m.description, "authorDisplayName" to users[m.ownerUid]?.realName)
    }

    /** The cover that opens a magazine's feed: its title, description, author and counts; its cover flip as main item. */
    fun coverItemJson(m: Magazine, viewer: Long, sectionId: String = m.remoteid): JsonObject {
        val main = (m.coverItemId ?: m.itemIds.firstOrNull())?.let { items[it] }?.let { itemJson(it, sectionId, viewer) }
        val cover = linkedMapOf("type" to "sectionCover", "id" to "cover-${m.target}", "socialActivityId" to "flap-section-${m.remoteid}",
            "title" to m.title, "description" to m.description, "section" to sectionJson(m.remoteid, viewer), "mainItem" to main) + author(users[m.ownerUid])
        return itemJson(gson.toJsonTree(cover).asJsonObject, sectionId, viewer)
    }

    /** A person in a list (contributors, members, likers): the commentary shape without text. */
    fun person(user: User, type: String, viewer: Long): MutableMap<String, Any?> = linkedMapOf(
        "id" to "${type}-${user.uid}", "type" to type, "userid" to user.uid.toString(), "service" to "flipboard",
        "authorDisplayName" to user.realName, "authorUsername" to user.username, "authorImage" to avatar(user),
        "authorDescription" to user.description,
        "sectionLinks" to listOf(sectionLink("flipboard/user/${user.uid}", user.realName, "author", userID = user.uid, viewer = viewer, feedType = "profile")))

    /** One comment ("commentary" of type comment), with its replies in children. */
    fun commentJson(c: Comment, viewer: Long): MutableMap<String, Any?> {
        val user = users[c.uid]
        return (user?.let { person(it, "comment", viewer) } ?: linkedMapOf<String, Any?>("type" to "comment", "userid" to c.uid.toString())).apply {
            put("id", c.id)
            put("text", c.text)
            put("dateCreated", c.dateCreated)
            // the id that likes of the comment go by
            put("socialIds", listOf(c.id))
            put("contentId", c.socialId)
            put("parentCommentId", c.parentId)
            put("canDelete", c.uid == viewer)
            put("links", c.links)
            put("likeCount", likes[c.id]?.size ?: 0)
            put("isLiked", likes[c.id]?.contains(viewer) == true)
            put("children", comments.filter { it.parentId == c.id }.map { commentJson(it, viewer) })
        }
    }

    /**
     * The activity of one item (one shape for commentary, comments, likes and activity calls): counts,
     * the flat "commentary" list, root comments with their children, likers and flips.
     */
    fun activity(socialId: String, viewer: Long, summary: Boolean = false): MutableMap<String, Any?> {
        val blocked = users[viewer]?.blocks.orEmpty()
        val visible = comments.filter { it.socialId == socialId && it.uid.toString() !in blocked }
        val likers = likes[socialId].orEmpty().mapNotNull { users[it] }
        val itemId = itemBySocialId(socialId)?.str("id")
        val flips = shares.filter { it.itemId == itemId }
        val out = linkedMapOf<String, Any?>("id" to socialId, "socialId" to socialId,
            "commentCount" to visible.size, "likeCount" to likers.size, "shareCount" to flips.size,
            "subscribersCount" to users.values.count { u -> u.follows.any { "flap-section-$it" == socialId } })
        magazines.values.firstOrNull { "flap-section-${it.remoteid}" == socialId }?.let { m ->
            out["profileMetrics"] = listOf("articles" to m.itemIds.size, "follower" to users.values.count { m.remoteid in it.follows },
                "contributors" to m.contributors.size).map { (type, n) -> linkedMapOf("type" to type, "value" to n.toString(), "raw" to n) }
        }
        // A user's own posts: the profile's counts.
        Regex("flipboard-_posts_:m:(\\d+)-0").matchEntire(socialId)?.let { users[it.groupValues[1].toLong()] }?.let { u ->
            out["profileMetrics"] = listOf("follower" to users.values.count { "flipboard/user/${u.uid}" in it.follows },
                "articles" to shares.count { it.uid == u.uid }, "favorite" to likes.values.count { u.uid in it },
                "magazineCount" to magazines.values.count { it.ownerUid == u.uid }).map { (type, n) -> linkedMapOf("type" to type, "value" to n.toString(), "raw" to n) }
            out["authorFollowerCount"] = users.values.count { "flipboard/user/${u.uid}" in it.follows }
        }
        if (summary) return out
        val roots = visible.filter { it.parentId == null }.map { commentJson(it, viewer) }
        val likeList = likers.map { person(it, "like", viewer) }
        val flipList = flips.mapNotNull { s ->
            val user = users[s.uid] ?: return@mapNotNull null
            val m = magazines[s.target]
            person(user, "share", viewer).apply {
                put("text", s.text)
                put("dateCreated", s.dateCreated)
                put("sectionLinks", listOfNotNull(m?.let { sectionLink(it.remoteid, it.title, "magazine", userID = it.ownerUid, viewer = viewer) }))
            }
        }
        out["commentary"] = visible.map { commentJson(it, viewer).apply { remove("children") } } + likeList + flipList
        out["comments"] = roots
        out["likes"] = likeList
        out["flips"] = flipList
        out["socialIds"] = listOf(socialId)
        return out
    }

    fun boardJson(b: Board): MutableMap<String, Any?> = linkedMapOf(
        "boardId" to b.boardId, "remoteid" to b.remoteid, "title" to b.title, "description" to b.description,
        "version" to b.version, "feedType" to "board", "service" to "flipboard", "ranking" to b.ranking,
        "rootTopic" to b.rootTopic?.let { sectionLink(it, sections[it]?.title, "topic") },
        "subsections" to b.subsections.map { boardSource(it, "source") } + filterIds(b.filter).distinct().map { boardSource(it, "filter") },
        "exclusions" to b.exclusions, "filter" to b.filter)

    private fun filterIds(query: JsonObject?): List<String> =
        query?.getAsJsonArray("group")?.flatMap { filterIds(it.asJsonObject) } ?: query?.getAsJsonArray("ids")?.map { it.asString }.orEmpty()

    /** A section of a board, as a content source or as one of its filters; a web site filter is "domain/<host>". */
    private fun boardSource(id: String, kind: String): MutableMap<String, Any?> {
        val meta = sectionJson(id, 0)
        return sectionLink(id, meta?.get("title") as String? ?: id.removePrefix("domain/"), meta?.get("feedType") as String? ?: if (id.startsWith("domain/")) "domain" else "topic")
            .apply { put("kind", kind) }
    }

    fun jiraUser(user: User): Map<String, Any?> = linkedMapOf(
        "accountId" to "jira-${user.uid}", "name" to user.username, "displayName" to user.realName,
        "emailAddress" to user.email, "avatarUrls" to mapOf("48x48" to avatar(user)["mediumURL"]))

    companion object {
        const val COVER_STORIES = "auth/flipboard/coverstories"

        fun sha1(bytes: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

        fun httpDate(seconds: Long): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(seconds * 1000)

        fun parseHttpDate(text: String?): Long? = try {
            text?.let { SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(it).time / 1000 }
        } catch (e: Exception) {
            null
        }
    }
}

fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
