// Stand-in for the app's REST backend (the real one cannot be had here): plain HTTP on 127.0.0.1, the
// catalog from catalog.json, accounts, tokens, purchases and reading progress kept in memory, blank PNGs
// made at run time. The HTTP part is the JDK's com.sun.net.httpserver; the API logic is below.
// Run alone: see README.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class Backend private constructor(private val server: HttpServer) {
    val url: String = "http://127.0.0.1:${server.address.port}"

    /** The "emails" the backend sent, as printed to its log. */
    val mails = CopyOnWriteArrayList<String>()

    /** Every request, as "METHOD uri". */
    val requests = CopyOnWriteArrayList<String>()

    /** What addPurchase and restorePurchases were sent, in order. */
    val purchaseLog = CopyOnWriteArrayList<String>()

    class Account(val userid: Int, var email: String, var password: String) {
        var verified = false
        val verifyToken: String = UUID.randomUUID().toString()
        val purchases = linkedMapOf<Int, String>()            // comic id -> product id
        val progress = mutableMapOf<Int, JsonObject>()        // comic id -> UserComicData
    }

    private class Response(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val gson = Gson()
    private val catalog: JsonObject = JsonParser.parseString(Backend::class.java.getResource("/catalog.json")!!.readText()).asJsonObject
    private val series = catalog.getAsJsonArray("series").map { it.asJsonObject }
    private val comics = catalog.getAsJsonArray("comics").map { it.asJsonObject }
    val bundles = CopyOnWriteArrayList(catalog.getAsJsonArray("bundles").map { it.asJsonObject })
    /** Comics not ingested yet: served without thumbnails. */
    val notIngested: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Paths answered with an error status, for the tests of failed requests. */
    val failing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Paths whose answers wait while they are here, for the tests of a screen left before its answer came. */
    val held: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private val accounts = CopyOnWriteArrayList<Account>()
    private val accessTokens = mutableMapOf<String, Pair<Account, Long>>()   // token -> account, expiry (ms)
    private val refreshTokens = mutableMapOf<String, Account>()
    private val secret = UUID.randomUUID().toString()

    init {
        server.createContext("/") { exchange ->
            val response = try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                Response(500, json("Internal error"))
            }
            println("backend: ${exchange.requestMethod} ${exchange.requestURI} -> ${response.code}")
            requests.add("${exchange.requestMethod} ${exchange.requestURI}")
            exchange.responseHeaders.add("Content-Type", response.type)
            exchange.sendResponseHeaders(response.code, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun account(email: String): Account? = accounts.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun handle(ex: HttpExchange): Response {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath.trimEnd('/')
        val query = parseForm(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val user = bearer(ex)
        val parts = path.split('/').drop(1)
        while (path in held) Thread.sleep(20)
        return when {
            path in failing -> Response(500, json("Internal error"))
            method == "POST" && path == "/account/signupCustomer" -> signUp(JsonParser.parseString(body).asJsonObject)
            method == "POST" && path == "/account/token" -> token(JsonParser.parseString(body).asJsonObject)
            method == "GET" && path == "/account/verify" -> verify(query["token"])
            method == "POST" && path == "/account/forgotPassword" -> forgotPassword(parseForm(body)["email"])
            path == "/images" || parts.firstOrNull() == "images" -> image(path, query["signature"])
            method == "GET" && path == "/home" -> ok(JsonObject().apply {
                add("messages", gson.toJsonTree(listOf<Any>()))
                add("entries", catalog.get("home"))
            })
            method == "GET" && path == "/discover/series" -> ok(discover(query))
            method == "GET" && path == "/discover/carousel/v2" -> ok(series.filter { it.get("carousel").asBoolean }.map { carouselJson(it) })
            method == "GET" && path == "/discover/bundles" -> ok(bundles.map { bundleJson(it) })
            method == "GET" && path == "/search" -> ok(search(query["query"] ?: ""))
            method == "GET" && parts.size == 2 && parts[0] == "series" -> seriesById(parts[1].toIntOrNull())?.let { ok(seriesJson(it)) } ?: notFound()
            method == "GET" && path.startsWith("/comic/forSeries/V3/") ->
                ok(comics.filter { it.get("seriesId").asInt == parts.last().toIntOrNull() }.map { comicJson(it, user) })
            method == "GET" && path.startsWith("/comic/forBundle/") ->
                bundles.firstOrNull { it.get("id").asInt == parts.last().toIntOrNull() }
                    ?.let { b -> ok(b.getAsJsonArray("comicIds").mapNotNull { comicById(it.asInt) }.map { comicJson(it, user) }) } ?: notFound()
            method == "GET" && path == "/comic" ->
                ok(comics.filter { query["freeOnly"] != "true" || isFree(it) }.map { comicJson(it, user) })
            method == "GET" && parts.size == 3 && parts[0] == "comic" && parts[2] == "pages" -> pages(parts[1].toIntOrNull(), user)
            method == "GET" && parts.size == 4 && parts[0] == "comic" && parts[2] == "page" -> page(parts[1].toIntOrNull(), parts[3].toIntOrNull(), user)
            user == null -> Response(401, json("Unauthorized"))
            method == "GET" && path == "/account" -> ok(accountJson(user))
            method == "POST" && path == "/account/resendVerification" -> { sendVerification(user); ok("Sent") }
            method == "POST" && path == "/account/changePassword" -> changePassword(user, parseForm(body)["password"] ?: "")
            method == "POST" && path == "/account/changeEmail" -> changeEmail(user, parseForm(body)["email"] ?: "")
            method == "POST" && path == "/account/addPurchase" -> { record(user, JsonParser.parseString(body).asJsonObject, "addPurchase"); ok("OK") }
            method == "POST" && path == "/account/restorePurchases" -> {
                JsonParser.parseString(body).asJsonArray.forEach { record(user, it.asJsonObject, "restorePurchases") }
                ok("OK")
            }
            method == "GET" && path == "/mycomics" -> ok(user.purchases.keys.mapNotNull { comicById(it) }.map { comicJson(it, user) })
            method == "GET" && parts.size == 3 && parts[0] == "mycomics" && parts[1] == "progress" ->
                user.progress[parts[2].toIntOrNull()]?.let { ok(it) } ?: Response(404, ByteArray(0))
            method == "PATCH" && parts.size == 2 && parts[0] == "mycomics" -> saveProgress(user, parts[1].toIntOrNull(), JsonParser.parseString(body).asJsonObject)
            else -> notFound()
        }
    }

    // --- accounts ---

    private fun signUp(data: JsonObject): Response {
        val email = data.get("email")?.asString ?: ""
        val password = data.get("password")?.asString ?: ""
        return when {
            !validEmail(email) -> Response(400, json("Invalid email address"))
            account(email) != null -> Response(400, json("User exists"))
            !strongPassword(password) -> Response(400, json("PasswordStrengthError:Password is too weak: use at least 9 characters with upper and lower case letters and a number.\n"))
            else -> {
                val account = Account(accounts.size + 1, email, password)
                accounts.add(account)
                sendVerification(account)
                ok(JsonObject().apply { addProperty("email", email); addProperty("verified", false) })
            }
        }
    }

    private fun token(data: JsonObject): Response {
        val refresh = data.get("refresh_token")?.asString
        val account = if (refresh != null) {
            synchronized(refreshTokens) { refreshTokens.remove(refresh) }
        } else {
            val email = (data.get("username") ?: data.get("email"))?.asString ?: ""
            account(email)?.takeIf { it.password == data.get("password")?.asString }
        } ?: return Response(401, json("Wrong email or password."))
        val access = UUID.randomUUID().toString()
        val newRefresh = UUID.randomUUID().toString()
        synchronized(accessTokens) { accessTokens[access] = account to System.currentTimeMillis() + TOKEN_SECONDS * 1000 }
        synchronized(refreshTokens) { refreshTokens[newRefresh] = account }
        return ok(JsonObject().apply {
            addProperty("access_token", access)
            addProperty("refresh_token", newRefresh)
            addProperty("expires_in", TOKEN_SECONDS.toString())
        })
    }

    private fun bearer(ex: HttpExchange): Account? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val (account, expiry) = synchronized(accessTokens) { accessTokens[token] } ?: return null
        return if (System.currentTimeMillis() < expiry) account else null
    }

    private fun sendVerification(account: Account) = mail("Verify your email ${account.email}: $url/account/verify?token=${account.verifyToken}")

    private fun verify(token: String?): Response {
        val account = accounts.firstOrNull { it.verifyToken == token } ?: return notFound()
        account.verified = true
        return Response(200, "Your email ${account.email} is verified.".toByteArray(), "text/plain")
    }

    private fun forgotPassword(email: String?): Response {
        account(email ?: "")?.let { mail("Reset the password of ${it.email}: $url/account/resetPassword?token=${sign("reset/${it.userid}")}") }
        return ok("OK")
    }

    private fun changePassword(account: Account, password: String): Response {
        if (password.isEmpty()) return Response(400, json("Please enter a password"))
        account.password = password
        return ok("OK")
    }

    private fun changeEmail(account: Account, email: String): Response {
        if (!validEmail(email)) return Response(400, json("Invalid email address"))
        if (account(email) != null) return Response(400, json("User exists"))
        account.email = email
        return ok("OK")
    }

    private fun accountJson(account: Account) = JsonObject().apply {
        addProperty("email", account.email)
        addProperty("verified", account.verified)
        addProperty("auth0id", "auth0|${account.userid}")
        addProperty("userid", account.userid)
        add("subscription", JsonObject())
        add("settings", JsonObject().apply { addProperty("downloadLimit", 5); addProperty("maxShownRatingKey", "M") })
        add("purchases", gson.toJsonTree(account.purchases.map { (comicID, productID) -> mapOf("comicID" to comicID, "productID" to productID) }))
    }

    private fun mail(text: String) {
        println("backend mail: $text")
        mails.add(text)
    }

    // --- purchases and progress ---

    /** A comic's or a bundle's androidSKU gives ownership of its comics; anything else is only logged. */
    private fun record(account: Account, transaction: JsonObject, kind: String) {
        val productId = transaction.get("ProductID")?.asString ?: ""
        purchaseLog.add("$kind ${account.email} $productId")
        val owned = comics.filter { sku(it) == productId }.map { it.get("id").asInt } +
            bundles.filter { sku(it) == productId }.flatMap { b -> b.getAsJsonArray("comicIds").map { it.asInt } }
        owned.forEach { account.purchases[it] = productId }
    }

    private fun saveProgress(account: Account, userId: Int?, data: JsonObject): Response {
        if (userId != account.userid) return Response(403, ByteArray(0))
        account.progress[data.get("comicId").asInt] = data
        return ok(data)
    }

    // --- catalog ---

    private fun discover(query: Map<String, String>): List<JsonObject> {
        val genre = query["genre"]?.toIntOrNull() ?: 0
        val type = query["type"]?.toIntOrNull() ?: 0
        val found = series.filter { (genre == 0 || it.get("genre").asInt == genre) && (type == 0 || it.get("type").asInt == type) }
        val sorted = if (query["sort"] == "1") found.sortedByDescending { latestDate(it) } else found.sortedBy { it.get("title").asString }
        return sorted.map { seriesJson(it) }
    }

    private fun search(text: String): List<JsonObject> {
        val words = text.lowercase().split(' ').filter { it.isNotBlank() }
        return series.filter { s -> words.isNotEmpty() && words.all { s.get("title").asString.lowercase().contains(it) } }.map { s ->
            seriesJson(s).apply { addProperty("series_id", s.get("id").asInt) }
        }
    }

    private fun pages(comicId: Int?, user: Account?): Response {
        val comic = comicById(comicId) ?: return notFound()
        if (!canRead(comic, user)) return Response(403, ByteArray(0))
        return ok((0 until comic.get("pageCount").asInt).map { pageJson(comic, it, "/comic/$comicId/page/$it") })
    }

    private fun page(comicId: Int?, number: Int?, user: Account?): Response {
        val comic = comicById(comicId) ?: return notFound()
        if (!canRead(comic, user) || number == null || number !in 0 until comic.get("pageCount").asInt) return Response(403, ByteArray(0))
        val imagePath = "/images/page-$comicId-$number.png"
        return ok(pageJson(comic, number, "$url$imagePath?signature=${sign(imagePath)}"))
    }

    private fun canRead(comic: JsonObject, user: Account?) = isFree(comic) || user?.purchases?.containsKey(comic.get("id").asInt) == true

    private fun image(path: String, signature: String?): Response {
        if (path.startsWith("/images/page-") && signature != sign(path)) return Response(403, ByteArray(0))
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(16, 24, BufferedImage.TYPE_INT_RGB), "png", out)
        return Response(200, out.toByteArray(), "image/png")
    }

    private fun thumbnails(name: String) = (1..3).map { size ->
        mapOf("width" to 100 * size, "height" to 150 * size, "fileSize" to 1000 * size, "url" to "$url/images/$name-$size.png")
    }

    private fun seriesJson(s: JsonObject) = JsonObject().apply {
        for (key in listOf("id", "title", "description", "ageRating", "publisher", "tags")) add(key, s.get(key))
        add("genres", gson.toJsonTree(listOf(catalog.getAsJsonObject("genres").get(s.get("genre").asString).asString)))
        add("thumbnails", gson.toJsonTree(thumbnails("series-${s.get("id").asInt}")))
    }

    private fun carouselJson(s: JsonObject) = JsonObject().apply {
        addProperty("seriesId", s.get("id").asInt)
        for (key in listOf("title", "description", "ageRating", "tags")) add(key, s.get(key))
        addProperty("allowDownload", false)
        add("thumbnails", gson.toJsonTree(thumbnails("carousel-${s.get("id").asInt}").map { it["url"] }))
    }

    private fun bundleJson(b: JsonObject) = JsonObject().apply {
        for (key in listOf("id", "title", "description", "ageRating", "androidSKU")) add(key, b.get(key))
        addProperty("itemCount", b.getAsJsonArray("comicIds").size())
        add("thumbnails", gson.toJsonTree(thumbnails("bundle-${b.get("id").asInt}")))
    }

    private fun comicJson(c: JsonObject, user: Account?) = JsonObject().apply {
        val id = c.get("id").asInt
        for (key in listOf("id", "seriesId", "title", "description", "pageCount", "publishDate", "BookType", "tags", "androidSKU")) add(key, c.get(key))
        addProperty("ageRating", seriesById(c.get("seriesId").asInt)!!.get("ageRating").asString)
        add("thumbnails", gson.toJsonTree(if (id in notIngested) listOf() else thumbnails("comic-$id")))
        val progress = user?.progress?.get(id)
        addProperty("currentPage", progress?.get("readingProgress")?.asInt ?: 0)
        add("lastRead", progress?.get("lastRead"))
        addProperty("copyright", "© ${seriesById(c.get("seriesId").asInt)!!.get("publisher").asString}")
        addProperty("reverseReadOrder", false)
        add("creatorsJson", c.get("creators"))
        add("supportedReadingModes", gson.toJsonTree(listOf("BookMode")))
        addProperty("isbn", "")
        addProperty("eisbn", "")
    }

    private fun pageJson(comic: JsonObject, number: Int, pageUrl: String) = JsonObject().apply {
        addProperty("pageNumber", number)
        addProperty("comicID", comic.get("id").asInt)
        addProperty("width", 16)
        addProperty("height", 24)
        addProperty("FileSize", 100)
        addProperty("url", pageUrl)
        addProperty("scale", 1)
        addProperty("opacity", 1)
        addProperty("isLoaded", false)
    }

    private fun latestDate(s: JsonObject) = comics.filter { it.get("seriesId").asInt == s.get("id").asInt }.maxOfOrNull { it.get("publishDate").asString } ?: ""
    private fun seriesById(id: Int?) = series.firstOrNull { it.get("id").asInt == id }
    private fun comicById(id: Int?) = comics.firstOrNull { it.get("id").asInt == id }
    private fun isFree(c: JsonObject) = c.getAsJsonArray("tags").any { it.asString == "free" }
    private fun sku(item: JsonObject) = item.get("androidSKU").asString.ifEmpty { null }

    private fun sign(text: String) = MessageDigest.getInstance("SHA-256").digest((secret + text).toByteArray()).joinToString("") { "%02x".format(it) }
    private fun json(value: Any) = gson.toJson(value).toByteArray()
    private fun ok(value: Any) = Response(200, json(value))
    private fun notFound() = Response(404, json("Not found"))

    companion object {
        const val TOKEN_SECONDS = 3600

        fun validEmail(email: String) = Regex("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}").matches(email)

        fun strongPassword(password: String) =
            password.length >= 9 && password.any { it.isUpperCase() } && password.any { it.isLowerCase() } && password.any { it.isDigit() }

        fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

        /** Starts the backend on 127.0.0.1; port 0 picks a free one. */
        fun start(port: Int = 0): Backend = Backend(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = java.util.concurrent.Executors.newCachedThreadPool()
        })
    }
}

fun main(args: Array<String>) {
    val backend = Backend.start(args.firstOrNull()?.toInt() ?: 0)
    println("backend: listening on ${backend.url}")
}
