// Stand-in for the app's main content API ("Flap": FlipboardApi, app.flap.FlapApi, the legacy signed-URL FlapApi),
// its static/config files (v1/static), push-token registration and usage-event uploads (v1/usage).
package stubserver

import com.google.gson.JsonParser

class FlapRoutes(private val store: Store) {
    private val blockedWords = listOf("idiot", "stupid")

    private fun me(req: Req): User? = store.user(req.uid)

    fun register(r: Routes) {
        registerAccounts(r)
        registerFeeds(r)
        registerSocial(r)
        registerMagazines(r)
        registerBoardsAndFavorites(r)
        registerStatic(r)
    }

    // ---- accounts ----

    private fun registerAccounts(r: Routes) {
        r.flap("POST", "v1/flipboard/login") { req ->
            val user = store.userByLogin(req.param("username"))
            json(if (user != null && user.password == req.param("password")) store.userInfo(user) else fail(1102, "Wrong username or password"))
        }
        r.flap("POST", "v1/flipboard/connect") { req ->
            val email = req.param("email")
            when {
                email.isNullOrBlank() || !email.contains('@') -> json(fail(3108, "Invalid email"))
                store.userByLogin(email) != null -> json(fail(3109, "An account with this email already exists"))
                else -> {
                    val name = req.param("realName") ?: email.substringBefore('@')
                    val user = User(store.newId(), uniqueUsername(email.substringBefore('@')), name, email, req.param("password"))
                    req.param("image")?.let { user.image = it }
                    // The account keeps the home the device had: the topics that its first launch named (the app's states leave the cover stories out)
                    user.stateData = store.tocState(store.coverSources[req.param("udid").orEmpty()].orEmpty() - Store.COVER_STORIES)
                    user.stateRevision = 1
                    store.users[user.uid] = user
                    json(store.userInfo(user))
                }
            }
        }
        r.flap("GET", "v1/flipboard/checkEmail") { req ->
            val email = req.param("email").orEmpty()
            json(when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> ok("valid" to false, "errorcode" to 3108, "errormessage" to "Invalid email")
                store.userByLogin(email) != null -> ok("valid" to false, "errorcode" to 3109, "errormessage" to "Email already in use")
                else -> ok("valid" to true)
            })
        }
        r.flap("GET", "v1/flipboard/checkUsername") { req ->
            val name = req.param("username").orEmpty()
            json(ok("username" to name, "available" to (name.isNotBlank() && store.users.values.none { it.username.equals(name, true) })))
        }
        r.flap("POST", "v1/flipboard/requestMagicLink") { req ->
            val email = req.param("email")?.lowercase()
            if (email == null || store.userByLogin(email) == null) return@flap json(fail(1102, "No account for this email"))
            store.magicLinks[email] = Store.sha1("$email-${store.newId()}".toByteArray()).take(12)
            json(ok("result" to email))
        }
        r.on("POST", "v1/flipboard/loginWithMagicLink/0") { req ->
            val email = req.param("email")?.lowercase()
            val user = store.userByLogin(email)
            if (user == null || email == null || store.magicLinks[email] != req.param("token")) return@on json(fail(1107, "This link is no longer valid"))
            store.magicLinks.remove(email)
            json(store.userInfo(user))
        }
        for (path in listOf("v1/flipboard/loginWithToken", "v1/flipboard/loginWithSSOWithToken", "v1/flipboard/connectWithSSOWithToken", "v1/users/xauthLogin")) {
            r.flap("POST", path) { req -> json(serviceLogin(req, connect = path != "v1/flipboard/loginWithSSOWithToken")) }
        }
        r.flap("POST", "v1/flipboard/logout") { json(ok()) }
        r.flap(null, "v1/flipboard/userInfo") { req -> json(me(req)?.let { store.userInfo(it) } ?: fail(1100, "Not logged in")) }
        r.flap("POST", "v1/flipboard/updateAccountProfile") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            req.param("realName")?.let { user.realName = it }
            req.param("image")?.let { user.image = it }
            req.param("description")?.let { user.description = it }
            val username = req.param("username")
            if (!username.isNullOrBlank() && username != user.username) {
                if (store.users.values.any { it !== user && it.username.equals(username, true) }) return@flap json(fail(3110, "Username taken"))
                user.username = username
            } else if (req.bool("generateUsername")) {
                user.username = uniqueUsername(user.realName)
            }
            req.param("apEnabled")?.let { user.apEnabled = it == "true" }
            req.param("privateProfile")?.let { user.privateProfile = it == "true" }
            json(store.userInfo(user))
        }
        r.flap("POST", "v1/flipboard/updateEmail") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val email = req.param("email")
            if (email == null || store.users.values.any { it !== user && it.email.equals(email, true) }) return@flap json(fail(3109, "Email already in use"))
            user.email = email
            json(ok("result" to email))
        }
        // A new email for the account, confirmed with its current password
        r.flap("POST", "v1/flipboard/updateAccount") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val email = req.param("email")
            when {
                user.password != req.param("password") -> return@flap json(fail(1102, "Wrong password"))
                email == null || store.users.values.any { it !== user && it.email.equals(email, true) } -> return@flap json(fail(3109, "Email already in use"))
            }
            user.email = email
            json(store.userInfo(user))
        }
        r.flap("POST", "v1/flipboard/changePassword") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val newPassword = req.param("newPassword").orEmpty()
            json(when {
                user.password != req.param("password") -> fail(1102, "Wrong password")
                newPassword.length < 6 -> fail(3111, "Password too short")
                else -> { user.password = newPassword; ok() }
            })
        }
        r.flap("POST", "v1/flipboard/uploadImage") { req -> json(ok("result" to upload("avatar", req.body))) }
        r.flap("POST", "v1/social/imageURL") { req -> json(ok("result" to upload("image", req.body))) }
        r.flap("POST", "v1/flipboard/resendLastEmailConfirmation") { json(ok()) }
        r.flap(null, "v1/flipboard/removeService") { req ->
            me(req)?.services?.remove(req.param("service"))
            json(ok())
        }
        // A fediverse instance is known when the served services.json lists its host among the service's domains
        for (service in listOf("mastodon", "pixelfed")) r.flap("POST", "v1/social/verify${service.replaceFirstChar { it.uppercase() }}Host") { req ->
            val host = req.param("host").orEmpty()
            val entry = JsonParser.parseString(String(store.staticFiles.getValue("services.json").bytes, Charsets.UTF_8)).asJsonObject
                .getAsJsonArray("services").map { it.asJsonObject }.firstOrNull { it["id"].asString == service }
            if (entry?.getAsJsonArray("contentDomainURLs")?.any { it.asString == host } == true) json(ok())
            else json(fail(404, "No $service instance is known at $host"), 404)
        }
        r.flap("GET", "v1/social/getState") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            json(ok().apply { putAll(store.stateJson(user)) })
        }
        r.flap("POST", "v1/social/putState") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val revision = req.param("revision")?.toIntOrNull()
            if (revision != null && revision < user.stateRevision) return@flap json(fail(1103, "State revision is out of date").apply { putAll(store.stateJson(user)) })
            user.stateData = req.param("data")?.let { JsonParser.parseString(it) }
            user.stateRevision++
            json(ok().apply { putAll(store.stateJson(user)) })
        }
        r.flap("GET", "v1/social/registerNotification") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            req.param("registrationId")?.let { user.pushTokens += it }
            json(ok())
        }
        r.flap("GET", "v1/social/unregisterNotification") { req ->
            store.user(req.uid)?.pushTokens?.remove(req.param("registrationId"))
            json(ok())
        }
        r.flap("GET", "v1/social/unreadCount") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val mine = store.magazines.values.filter { it.ownerUid == user.uid }.flatMap { it.itemIds }.map { "flap-$it" }.toSet()
            val count = store.comments.count { it.socialId in mine && it.uid != user.uid } + mine.sumOf { id -> store.likes[id].orEmpty().count { it != user.uid } }
            json(ok("unreadcounts" to mapOf("flipboard" to count)))
        }
    }

    private fun uniqueUsername(base: String): String {
        val clean = base.lowercase().replace(Regex("[^a-z0-9]"), "").ifEmpty { "reader" }
        var name = clean
        var n = 1
        while (store.users.values.any { it.username == name }) name = clean + n++
        return name
    }

    /** Login with another service's token: the account linked to that service user; a connect links it to the signed-in account. */
    private fun serviceLogin(req: Req, connect: Boolean): Map<String, Any?> {
        val service = req.param("service") ?: req.param("loginService") ?: return fail(1102, "No service")
        val token = req.param("access_token") ?: req.param("password") ?: return fail(1102, "No token")
        val serviceUserId = "$service-" + Store.sha1(token.toByteArray()).take(10)
        val current = me(req)
        val user = store.users.values.firstOrNull { it.services[service] == serviceUserId }
            ?: if (connect && current != null) current
            else User(store.newId(), uniqueUsername(service + "user"), "$service user", null, null).also { store.users[it.uid] = it }
        user.services[service] = serviceUserId
        return store.userInfo(user)
    }

    private fun upload(kind: String, bytes: ByteArray): String {
        val name = "$kind-${store.newId()}"
        store.uploads[name] = bytes
        return "${store.baseUrl}upload/$name"
    }

    // ---- feeds and search ----

    private fun registerFeeds(r: Routes) {
        r.flap(null, "v1/users/updateFeed") { req ->
            val viewer = req.uid
            val limit = req.int("limit", 20).coerceAtLeast(0)
            val offset = req.param("pageKey")?.substringAfter("offset:")?.toIntOrNull() ?: 0
            val out = mutableListOf<Any?>()
            store.user(viewer)?.let { user ->
                out += linkedMapOf("type" to "userMetadata", "user" to linkedMapOf("userid" to user.uid,
                    "stateRevisions" to mapOf("user" to user.stateRevision), "myServices" to store.userInfo(user)["myServices"],
                    "apEligible" to true, "apEnabled" to user.apEnabled, "experiments" to emptyMap<String, Any>()))
            }
            val reader = if (viewer > 0) viewer.toString() else req.param("udid").orEmpty()
            req.param("coverSections")?.let { store.coverSources[reader] = it.split(',').filter { id -> id.isNotBlank() } }
            for (remoteid in req.all("sections").flatMap { it.split(',') }.filter { it.isNotBlank() }) {
                val feed = store.feedItems(remoteid, viewer, reader)
                // A page key that is an item id (the app's load more sends its last item's id) continues after that item.
                val start = offset.takeIf { it > 0 } ?: feed.orEmpty().indexOfFirst { it.str("id") == req.param("pageKey") }.plus(1)
                if (start == 0) store.sectionJson(remoteid, viewer)?.let { out += linkedMapOf("type" to "metadata", "sectionID" to remoteid, "section" to it, "invite" to store.inviteJson(remoteid, viewer)) }
                if (start == 0) store.magazinesSidebarJson(remoteid, viewer)?.let { out += it }
                if (start == 0) store.communitySidebarJson(remoteid)?.let { out += it }
                if (start == 0) store.magazineFor(remoteid.takeIf { it.removePrefix("auth/").startsWith("flipboard/magazine/") })?.let { out += store.coverItemJson(it, viewer, remoteid) }
                if (start == 0) store.tabsSidebar(remoteid, viewer)?.let { out += it }
                // A topic's sidebar: its follower count (readers with it on their home, or following it), which the section's info sheet shows.
                if (start == 0) store.sections[remoteid]?.let { s ->
                    val followers = store.users.values.count { s.remoteid in it.follows || s.remoteid in it.homeSections }
                    out += linkedMapOf("type" to "sidebar", "sectionID" to remoteid, "sidebarType" to "metrics", "groupId" to "metrics",
                        "metrics" to listOf(linkedMapOf("type" to "follower", "value" to followers.toString(), "raw" to followers)))
                }
                val page = feed.orEmpty().drop(start).take(limit)
                page.forEach { out += store.itemJson(it, remoteid, viewer) }
                val next = start + page.size
                val more = feed != null && next < feed.size
                out += linkedMapOf("type" to "metadata", "sectionID" to remoteid, "EOS" to true,
                    "pageKey" to (if (more) "offset:$next" else null), "neverLoadMore" to !more,
                    "noItemStatus" to (if (feed.isNullOrEmpty()) 1 else -1),
                    "noItemsText" to (if (feed.isNullOrEmpty()) "Nothing here yet" else null))
            }
            if (req.param("nostream") != null) json(ok("stream" to out)) else jsonStream(out)
        }
        // The user's lists of sections of one kind; "local": the local TV stations, the nearest (first stored) ranked 1
        r.flap("GET", "v1/social/getMyThanksLists") { req ->
            json(ok("items" to store.sections.values.filter { it.feedType == req.param("pageKey") + "tv" }.mapIndexed { i, it ->
                linkedMapOf("remoteid" to it.remoteid, "title" to it.title, "service" to it.service, "feedType" to it.feedType, "proximityRank" to i + 1) }))
        }
        r.flap("GET", "v1/social/sectionSearch") { req ->
            val q = req.param("q").orEmpty().lowercase()
            val found = mutableListOf<MutableMap<String, Any?>>()
            store.sections.values.filter { it.feedType == "topic" && (it.title.lowercase().contains(q) || it.remoteid.contains(q)) }.forEach {
                found += searchItem(it.remoteid, it.title, it.feedType, it.description, "topic", "Topics")
            }
            store.magazines.values.filter { it.visibility == "public" && it.title.lowercase().contains(q) }.forEach {
                found += searchItem(it.remoteid, it.title, "magazine", it.description, "magazine", "Magazines")
            }
            store.users.values.filter { it.realName.lowercase().contains(q) || it.username.contains(q) }.forEach {
                found += searchItem("flipboard/user/${it.uid}", it.realName, "profile", it.description, "profile", "People")
            }
            // Typeahead asks for "autosuggest": one group of every match. Else see_more names a category and where its
            // next page starts ("topic:3"), as the moreResult of the page before gave it.
            val wanted = req.param("see_more")
            if (wanted == "autosuggest") return@flap jsonStream(listOf(linkedMapOf("searchResultItems" to found)))
            val category = wanted?.substringBefore(':')
            val from = wanted?.substringAfter(':', "")?.toIntOrNull() ?: 0
            val picked = found.filter { category == null || it["category"] == category }
            if (req.param("nostream") != null && req.param("categories") == null) {
                json(ok("searchResultItems" to picked.take(req.int("aggregate_result_count", 10))))
            } else if (req.param("nostream") != null) {
                val end = from + req.int("aggregate_result_count", 3)
                json(ok("stream" to picked.groupBy { it["category"] }.map { (category, list) ->
                    linkedMapOf("category" to category, "categoryTitle" to list.first()["categoryTitle"],
                        "moreResult" to (if (list.size > end) "$category:$end" else null),
                        "searchResultItems" to list.subList(minOf(from, list.size), minOf(end, list.size))) }))
            } else {
                jsonStream(picked)
            }
        }
    }

    private fun searchItem(remoteid: String, title: String, feedType: String, description: String?, category: String, categoryTitle: String) =
        linkedMapOf<String, Any?>("remoteid" to remoteid, "title" to title, "feedType" to feedType, "service" to "flipboard",
            "description" to description, "imageURL" to "${store.baseUrl}img/search-${remoteid.substringAfterLast('/')}.png?w=200&h=200",
            "category" to category, "categoryTitle" to categoryTitle, "categoryList" to category)

    // ---- comments, likes, follows, blocks, flags ----

    private fun registerSocial(r: Routes) {
        r.flap("POST", "v1/social/like") { req -> json(like(req, true)) }
        r.flap("POST", "v1/social/unlike") { req -> json(like(req, false)) }
        r.flap("GET", "v1/social/commentary") { req -> json(ok("items" to req.all("oid").map { store.activity(it, req.uid) })) }
        r.flap("POST", "v1/social/activity") { req -> json(ok("items" to req.all("oid").map { store.activity(it, req.uid) })) }
        r.flap("GET", "v1/social/comments") { req ->
            val limit = req.int("limit", 25)
            val offset = req.param("pageKey")?.substringAfter("offset:")?.toIntOrNull() ?: 0
            val parent = req.param("parent")
            json(ok("items" to req.all("oid").map { oid ->
                val activity = store.activity(oid, req.uid)
                @Suppress("UNCHECKED_CAST")
                val roots = if (parent != null) {
                    store.comments.filter { it.parentId == parent }.map { store.commentJson(it, req.uid) }
                } else activity["comments"] as List<Any?>
                activity["comments"] = roots.drop(offset).take(limit)
                activity["pageKey"] = if (offset + limit < roots.size) "offset:${offset + limit}" else null
                activity
            }))
        }
        r.flap("GET", "v1/social/comment") { req ->
            val comment = store.comments.firstOrNull { it.id == req.param("oid") } ?: return@flap json(fail(1104, "No such comment"))
            json(ok("items" to listOf(linkedMapOf("id" to comment.socialId, "socialId" to comment.socialId,
                "comments" to listOf(store.commentJson(comment, req.uid))))))
        }
        r.flap("POST", "v1/social/reply") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val text = req.param("text").orEmpty()
            if (text.isBlank()) return@flap json(fail(1105, "Empty comment"))
            if (!req.bool("force") && blockedWords.any { text.lowercase().contains(it) }) return@flap json(fail(1108, "This comment may be hurtful"))
            if (user.email == null && user.services.isEmpty()) return@flap json(fail(1109, "Please verify your email"))
            val comment = Comment("c${store.newId()}", req.param("oid").orEmpty(), user.uid, text, req.param("parent")?.ifBlank { null }, store.now(), req.all("link"))
            store.comments += comment
            json(ok("commentId" to comment.id, "result" to comment.id))
        }
        r.flap("POST", "v1/social/replyRemove") { req ->
            val ids = setOfNotNull(req.param("oid"), req.param("target"))
            val comment = store.comments.firstOrNull { it.id in ids } ?: return@flap json(fail(1104, "No such comment"))
            if (comment.uid != req.uid) return@flap json(fail(1106, "Not your comment"))
            store.comments.removeAll { it.id == comment.id || it.parentId == comment.id }
            json(ok())
        }
        r.flap("GET", "v1/social/likes") { req ->
            json(ok("items" to req.all("oid").map { store.activity(it, req.uid).apply { put("items", get("likes")) } }))
        }
        r.flap("GET", "v1/social/shares") { req ->
            json(ok("items" to req.all("oid").map { store.activity(it, req.uid).apply { put("items", get("flips")) } }))
        }
        r.flap("GET", "v1/social/follow") { req -> json(follow(req, true)) }
        r.flap("GET", "v1/social/unfollow") { req -> json(follow(req, false)) }
        r.flap("GET", "v1/social/followers") { req ->
            val target = "flipboard/user/${req.param("serviceUserid")}"
            val offset = req.param("pageKey")?.substringAfter("offset:")?.toIntOrNull() ?: 0
            val all = store.users.values.filter { target in it.follows }
            json(ok("items" to all.drop(offset).take(20).map { store.userService(it)["profileSection"] },
                "pageKey" to (if (offset + 20 < all.size) "offset:${offset + 20}" else null)))
        }
        r.flap("GET", "v1/social/block") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            user.blocks += req.all("serviceUserid")
            json(ok())
        }
        r.flap("GET", "v1/social/unblock") { req ->
            me(req)?.blocks?.removeAll(req.all("serviceUserid").toSet())
            json(ok())
        }
        r.flap("GET", "v1/social/blocks") { req ->
            json(ok("items" to me(req)?.blocks.orEmpty().mapNotNull { it.toLongOrNull()?.let(store::user) }.map { store.person(it, "user", req.uid) }))
        }
        r.flap("GET", "v1/social/flagItem") { req ->
            store.flagged += mapOf("oid" to req.param("oid"), "section" to req.param("section"), "url" to req.param("url"),
                "type" to req.param("type"), "commentid" to req.param("commentid"), "fuid" to req.param("fuid"), "by" to req.uid.toString())
            json(ok())
        }
        r.flap("POST", "v1/social/flagAd") { req ->
            val id = "ad-report-${store.newId()}"
            store.flagged += mapOf("queryId" to req.param("queryId"), "section" to req.param("section"), "type" to req.param("type"), "report" to req.bodyText())
            json(ok("signedUrl" to (if (req.bool("needsSignedUrl")) "${store.baseUrl}upload/$id" else null)))
        }
        r.on("PUT", "upload/([^/]+)") { req -> store.uploads[req.groups[0]] = req.body; Res(200, ByteArray(0)) }
        r.on("GET", "upload/([^/]+)") { req -> store.uploads[req.groups[0]]?.let { Res(200, it, "application/octet-stream") } ?: json(fail(404, "no upload"), 404) }
        r.flap(null, "v1/flipboard/negativePreferences") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val entity = req.param("entity")
            if (req.bool("undo")) user.negativePreferences.removeAll { it["entity"] == entity }
            else user.negativePreferences += mapOf("type" to req.param("type"), "entity" to entity, "context" to req.param("context"))
            json(ok())
        }
        r.flap("POST", "v1/social/bookmark") { req -> me(req)?.bookmarks?.add(req.param("oid").orEmpty()); json(ok()) }
        r.flap("DELETE", "v1/social/bookmark") { req -> me(req)?.bookmarks?.remove(req.param("oid")); json(ok()) }
        r.flap("GET", "v1/social/share") { json(ok()) }
        r.flap(null, "v1/social/(?:read|unread)") { json(ok()) }
        r.flap(null, "v1/social/suggestedFollows(?:FromEmail)?") { req ->
            val user = me(req)
            json(ok("items" to store.users.values.filter { it.uid != req.uid && "flipboard/user/${it.uid}" !in user?.follows.orEmpty() }
                .map { store.sectionLink("flipboard/user/${it.uid}", it.realName, "profile", userID = it.uid, image = store.avatar(it), description = it.description) }))
        }
        r.flap("POST", "v1/social/shortenSection") { req ->
            val permalink = "${store.baseUrl}section/${req.param("sectionid").orEmpty()}"
            json(ok("result" to shorten(permalink), "permalink" to permalink))
        }
        r.flap("POST", "v1/social/shortenURL") { req -> json(ok("result" to shorten(req.param("url").orEmpty()))) }
        r.flap("GET", "v1/social/reserveURL") { json(ok("result" to shorten("reserved-${store.newId()}"))) }
        r.flap("POST", "v1/social/lengthenURL") { req ->
            val short = req.param("url").orEmpty()
            val long = store.uploads["short-" + short.substringAfterLast('/')]?.let { String(it) }
            json(if (long != null) ok("result" to long, "url" to long) else fail(1104, "Unknown short URL"))
        }
    }

    private fun shorten(target: String): String {
        val code = Store.sha1(target.toByteArray()).take(7)
        store.uploads["short-$code"] = target.toByteArray()
        return "${store.baseUrl}s/$code"
    }

    private fun like(req: Req, liked: Boolean): Map<String, Any?> {
        val user = me(req) ?: return fail(1100, "Not logged in")
        val oid = req.param("oid") ?: return fail(1104, "No item")
        val set = store.likes.getOrPut(oid) { linkedSetOf() }
        if (liked) set += user.uid else set -= user.uid
        return ok()
    }

    private fun follow(req: Req, follow: Boolean): Map<String, Any?> {
        val user = me(req) ?: return fail(1100, "Not logged in")
        val targets = req.all("serviceUserid").map { if (it.contains('/')) it else "flipboard/user/$it" } +
            listOfNotNull(req.param("username")?.let { name -> store.userByLogin(name)?.let { "flipboard/user/${it.uid}" } })
        if (follow) user.follows += targets else user.follows.removeAll(targets.toSet())
        return ok()
    }

    // ---- magazines, flips, communities ----

    private fun registerMagazines(r: Routes) {
        r.flap("POST", "v1/curator/galleNex") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val title = req.param("title")?.trim().orEmpty()
            if (title.isEmpty()) return@flap json(fail(1105, "A magazine needs a title"))
            val magazine = Magazine(store.newId().toString(), user.uid, title, req.param("description"), req.param("magazineVisibility") ?: "public")
            store.magazines[magazine.target] = magazine
            json(ok("magazine" to store.magazineJson(magazine, user.uid)))
        }
        r.flap(null, "v1/curator/editMagazine") { req ->
            val magazine = ownMagazine(req) ?: return@flap json(fail(1106, "Not your magazine"))
            req.query["key"].orEmpty().zip(req.all("value")).forEach { (key, value) ->
                when (key) {
                    "magazineVisibility" -> magazine.visibility = value
                    "title" -> if (value.isNotBlank()) magazine.title = value
                    "description" -> magazine.description = value
                    "magazineContributorsCanInviteOthers" -> magazine.contributorsCanInviteOthers = value == "true"
                    "magazinePinnedItem" -> magazine.pinnedItem = value.ifEmpty { null }
                    "coverItemId" -> magazine.coverItemId = value.ifEmpty { null }
                }
            }
            json(ok())
        }
        r.flap(null, "v1/curator/destroyMagazine") { req ->
            val magazine = ownMagazine(req) ?: return@flap json(fail(1106, "Not your magazine"))
            store.magazines.remove(magazine.target)
            json(ok())
        }
        r.flap("GET", "v1/curator/magazines") { req ->
            val owner = req.param("ownerid")?.toLongOrNull() ?: req.uid
            json(ok("magazines" to store.magazines.values.filter { it.ownerUid == owner && (it.visibility == "public" || owner == req.uid) }
                .map { store.magazineJson(it, req.uid) }))
        }
        r.flap("GET", "v1/curator/contributorMagazines") { req ->
            val contributor = req.param("contributorid")?.toLongOrNull() ?: req.uid
            json(ok("magazines" to store.magazines.values.filter { contributor in it.contributors }.map { store.magazineJson(it, req.uid) }))
        }
        r.flap("GET", "v1/curator/magazineContributors") { req ->
            val magazine = store.magazineFor(req.param("sectionid")) ?: return@flap json(fail(1104, "No such magazine"))
            json(ok("contributors" to magazine.contributors.mapNotNull(store::user).map { store.person(it, "contributor", req.uid) }))
        }
        r.flap(null, "v1/curator/removeContributor") { req ->
            val magazine = store.magazineFor(req.param("target")) ?: return@flap json(fail(1104, "No such magazine"))
            val contributor = req.param("contributorid")?.toLongOrNull()
            if (req.uid != magazine.ownerUid && req.uid != contributor) return@flap json(fail(1106, "Not allowed"))
            magazine.contributors.remove(contributor)
            json(ok())
        }
        r.flap("GET", "v1/curator/acceptContributorInvite") { req ->
            val magazine = store.magazineFor(req.param("target")) ?: return@flap json(fail(1104, "No such magazine"))
            if (req.param("inviteToken").isNullOrBlank() || me(req) == null || magazine.invites[req.uid] != req.param("inviteToken")) return@flap json(fail(1107, "Invalid invite"))
            magazine.invites.remove(req.uid)
            magazine.contributors += req.uid
            json(ok())
        }
        r.flap("POST", "v1/curator/moveMagazineAfterMagazine") { req ->
            val moving = store.magazineFor(req.param("moveId")) ?: return@flap json(fail(1104, "No such magazine"))
            val ordered = store.magazines.values.filter { it !== moving }.toMutableList()
            val anchor = store.magazineFor(req.param("anchorId"))
            ordered.add(if (anchor == null) 0 else ordered.indexOf(anchor) + 1, moving)
            store.magazines.clear()
            ordered.forEach { store.magazines[it.target] = it }
            json(ok())
        }
        r.on("POST", "v1/social/shareWithComment") { req ->
            val user = me(req) ?: return@on json(fail(1100, "Not logged in"))
            val magazine = store.magazineFor(req.param("target")) ?: return@on json(fail(1104, "No such magazine"))
            if (magazine.ownerUid != user.uid && user.uid !in magazine.contributors) return@on json(fail(1106, "Not a contributor"))
            val flip = store.flip(user.uid, magazine, req.param("oid")?.ifBlank { null } ?: req.param("url").orEmpty(), req.param("text")?.ifBlank { null })
            json(ok("result" to flip.str("id")))
        }
        r.flap(null, "v1/social/destroy") { req ->
            val magazine = store.magazineFor(req.param("target")) ?: return@flap json(fail(1104, "No such magazine"))
            val ids = setOfNotNull(req.param("oid"), req.param("url"))
            magazine.itemIds.removeAll { id -> store.items[id]?.let { it.str("socialActivityId") in ids || it.str("id") in ids || it.str("sourceURL") in ids } == true }
            json(ok())
        }
        r.flap("GET", "v1/bellnotifications/subscriptions") { req ->
            json(ok("items" to store.bells[req.uid].orEmpty().mapNotNull { store.magazineFor(it) }.map {
                linkedMapOf("remoteId" to it.remoteid, "title" to it.title, "target" to it.target, "service" to "flipboard", "visibility" to it.visibility) }))
        }
        for (method in listOf("POST", "DELETE")) r.flap(method, "v1/bellnotifications/status") { req ->
            val ids = req.all("rawSections").flatMap { it.split(',') }.mapNotNull { store.magazineFor(it)?.remoteid }
            if (ids.isEmpty()) return@flap json(fail(1104, "No such magazine"))
            val bells = store.bells.getOrPut(req.uid) { linkedSetOf() }
            if (method == "POST") bells += ids else bells.removeAll(ids.toSet())
            json(ok())
        }
        r.flap("GET", "v1/community/join") { req -> json(community(req, true)) }
        r.flap("GET", "v1/community/unjoin") { req -> json(community(req, false)) }
        r.flap("GET", "v1/community/member") { req ->
            val owner = req.param("ownerid")?.toLongOrNull() ?: req.uid
            json(ok("communities" to store.magazines.values.filter { it.community && (owner in it.members || it.ownerUid == owner) }.map { store.magazineJson(it, req.uid) }))
        }
        r.flap("GET", "v1/community/members") { req ->
            val magazine = store.magazineFor(req.param("target")) ?: return@flap json(fail(1104, "No such community"))
            val all = (if (req.param("filter") == "experts") (listOf(magazine.ownerUid) + magazine.contributors).distinct() else store.people(magazine)).mapNotNull(store::user)
            val offset = req.param("pageKey")?.substringAfter("offset:")?.toIntOrNull() ?: 0
            val limit = req.int("limit", 20)
            json(ok("contributors" to all.drop(offset).take(limit).map { store.person(it, "member", req.uid) },
                "pageKey" to (if (offset + limit < all.size) "offset:${offset + limit}" else null)))
        }
    }

    private fun ownMagazine(req: Req): Magazine? = store.magazineFor(req.param("target"))?.takeIf { it.ownerUid == req.uid }

    private fun community(req: Req, join: Boolean): Map<String, Any?> {
        val user = me(req) ?: return fail(1100, "Not logged in")
        val magazine = store.magazineFor(req.param("target"))?.takeIf { it.community } ?: return fail(1104, "No such community")
        if (join) magazine.members += user.uid else magazine.members -= user.uid
        return ok("communities" to store.magazines.values.filter { it.community && user.uid in it.members }.map { store.magazineJson(it, user.uid) })
    }

    // ---- boards and carousel favourites ----

    private fun registerBoardsAndFavorites(r: Routes) {
        // the topic picker's offer: every topic section the server has
        r.flap("GET", "v1/flipboard/recommendBoards") { req ->
            json(ok("editorialResults" to store.sections.values.filter { it.feedType == "topic" }.mapNotNull { store.sectionJson(it.remoteid, req.uid) }))
        }
        r.flap("GET", "v1/flipboard/boards") { req ->
            val ids = req.all("boardIds").flatMap { it.split(',') }.filter { it.isNotBlank() }
            // boards named by id or by remote id (the custom feed editor asks by the section's remote id)
            json(ok("results" to store.boards.values.filter { it.ownerUid == req.uid && (ids.isEmpty() || it.boardId in ids || it.remoteid in ids) }.map(store::boardJson)))
        }
        r.flap(null, "v1/flipboard/createBoard") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val board = Board(store.newId().toString(), user.uid, req.param("title") ?: "My board", req.param("description"))
            board.rootTopic = req.param("rootTopic")
            board.ranking = req.param("ranking")
            board.subsections += req.all("addSection") + listOfNotNull(board.rootTopic)
            board.filter = req.param("filter")?.let { JsonParser.parseString(it).asJsonObject }
            store.boards[board.boardId] = board
            json(ok("results" to listOf(store.boardJson(board))))
        }
        r.flap("GET", "v1/flipboard/deleteBoards") { req ->
            req.all("boardId").forEach { id -> if (store.boards[id]?.ownerUid == req.uid) store.boards.remove(id) }
            json(ok())
        }
        r.flap(null, "v1/flipboard/updateBoard") { req ->
            val board = store.boards[req.param("boardId")]?.takeIf { it.ownerUid == req.uid } ?: return@flap json(fail(1104, "No such board"))
            if (req.int("version", board.version) != board.version) return@flap json(fail(1103, "Board version is out of date").apply { put("results", listOf(store.boardJson(board))) })
            board.subsections += (req.all("addSection") + req.all("addMagazines")).filter { it !in board.subsections }
            board.subsections.removeAll(req.all("removeSection").toSet())
            board.exclusions += req.all("addExclusion").filter { it !in board.exclusions }
            board.exclusions.removeAll(req.all("removeExclusion").toSet())
            req.param("title")?.let { board.title = it }
            req.param("description")?.let { board.description = it }
            req.param("ranking")?.let { board.ranking = it }
            req.param("filter")?.let { board.filter = JsonParser.parseString(it).asJsonObject }
            board.version++
            json(ok("results" to listOf(store.boardJson(board))))
        }
        // filters offered for a board of the given sources: the topics that hold their items
        r.flap("POST", "v1/users/boardFilter") { req ->
            val itemIds = req.all("sections").flatMap { store.feedItems(it, req.uid).orEmpty() }.mapNotNull { it.str("id") }.toSet()
            json(ok("results" to store.sections.values.filter { s -> s.feedType == "topic" && s.itemIds.any { it in itemIds } }
                .map { linkedMapOf("remoteid" to it.remoteid, "title" to it.title, "feedType" to it.feedType, "service" to it.service) }))
        }
        r.flap("GET", "v1/flipboard/sectionContentGuide") { req ->
            val current = req.param("section")
            json(ok("groups" to listOf(linkedMapOf("title" to "More to explore", "sections" to store.sections.values.filter { it.remoteid != current }.map {
                store.sectionLink(it.remoteid, it.title, it.feedType, image = store.image("${store.baseUrl}img/section-${it.remoteid.substringAfterLast('/')}.png", 600, 400), description = it.description, viewer = req.uid)
            }))))
        }
        r.flap("POST", "v1/userstate/addCarouselFavorites") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val adds = req.all("sections").map { id -> linkedMapOf<String, Any?>("sectionId" to id, "title" to (store.sections[id]?.title ?: store.magazineFor(id)?.title), "imageURL" to null) } +
                listOfNotNull(req.param("sectionId")?.let { linkedMapOf<String, Any?>("sectionId" to it, "title" to req.param("title"), "imageURL" to req.param("imageURL")) })
            adds.filter { add -> user.favorites.none { it["sectionId"] == add["sectionId"] } }.forEach { user.favorites += it }
            json(favorites(user))
        }
        r.flap("POST", "v1/userstate/(?:optoutCarouselFavorite|removeCarouselFavorites)") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val removed = (req.all("removeSections") + req.all("addSections") + req.all("sections")).toSet()
            user.favorites.removeAll { it["sectionId"] in removed }
            json(favorites(user))
        }
        r.flap("GET", "v1/userstate/getCarouselFavorites") { req -> json(me(req)?.let { favorites(it, bump = false) } ?: fail(1100, "Not logged in")) }
        r.flap("POST", "v1/userstate/moveCarouselFavorite") { req ->
            val user = me(req) ?: return@flap json(fail(1100, "Not logged in"))
            val from = req.int("fromIndex", -1)
            val to = req.int("toIndex", -1)
            if (from !in user.favorites.indices || to !in user.favorites.indices) return@flap json(fail(1105, "Bad index"))
            user.favorites.add(to, user.favorites.removeAt(from))
            json(favorites(user))
        }
    }

    /** The content guide with the edition of the asked-for locale (else the stored default) as the current one. */
    private fun editionFor(file: StaticFile, locale: String?): StaticFile {
        val guide = JsonParser.parseString(String(file.bytes, Charsets.UTF_8)).asJsonObject
        val editions = guide.getAsJsonArray("editions").map { it.asJsonObject }
        if (editions.none { it.str("locale") == locale }) return file
        editions.forEach { it.addProperty("currentEdition", it.str("locale") == locale) }
        val bytes = guide.toString().toByteArray(Charsets.UTF_8)
        return StaticFile(bytes, "\"" + Store.sha1(bytes).take(16) + "\"", file.lastModified)
    }

    private fun favorites(user: User, bump: Boolean = true): Map<String, Any?> {
        if (bump) user.favoritesVersion++
        return ok("version" to user.favoritesVersion, "favorites" to user.favorites.map { f -> LinkedHashMap(f).apply { put("remoteid", f["sectionId"]) } })
    }

    // ---- static and config files ----

    private fun registerStatic(r: Routes) {
        r.on("GET", "v1/static/([^/]+)") { req ->
            val stored = store.staticFiles[req.groups[0]] ?: return@on json(fail(404, "no such file"), 404)
            val file = if (req.groups[0] == "contentGuide.json") editionFor(stored, req.param("locale_cg")) else stored
            val headers = mapOf("ETag" to file.etag, "Last-Modified" to Store.httpDate(file.lastModified), "Cache-Control" to "no-cache")
            val inm = req.header("If-None-Match")
            val ims = Store.parseHttpDate(req.header("If-Modified-Since"))
            if ((inm != null && inm == file.etag) || (inm == null && ims != null && ims >= file.lastModified)) Res(304, ByteArray(0), headers = headers)
            else Res(200, file.bytes, headers = headers)
        }
        r.on("POST", "v1/usage") { req ->
            if (req.header("Content-Encoding")?.contains("deflate") != true) return@on json(fail(400, "usage data must be deflated"), 400)
            JsonParser.parseString(req.param("data") ?: "[]").asJsonArray.forEach { store.usageEvents += it.asJsonObject }
            json(ok())
        }
        r.on("GET", "v1/users/edu") { req ->
            val ids = req.all("edu_id")
            json(ok("results" to store.edus.filter { ids.isEmpty() || it.str("id") in ids }))
        }
        r.on("GET", "img/([^/]+)\\.png") { req ->
            Res(200, png(req.groups[0], req.int("w", 300).coerceIn(1, 1200), req.int("h", 200).coerceIn(1, 1200)), "image/png")
        }
        r.on("GET", "s/([^/]+)") { req ->
            val long = store.uploads["short-" + req.groups[0]]?.let { String(it) } ?: return@on json(fail(404, "unknown link"), 404)
            Res(302, ByteArray(0), headers = mapOf("Location" to long))
        }
    }
}
