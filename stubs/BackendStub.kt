/*
 * BACKEND STAND-IN. The app's real server (the api/... routes of network/ApiService.kt) is not part
 * of this repository and cannot be had, so this small server replaces it for runs and tests. It
 * keeps its state in memory, listens on localhost:5234 (ApiConfig.LOCAL_URL), prints each one-time
 * code to its console instead of e-mailing it, serves the audio it hands out, and has the
 * moderator's route (POST api/Admin/review/{userToneId}) so a submitted tone can be approved or
 * rejected. Start it alone with the README's command; the tests and the app's start run it
 * in-process.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class BackendStub(val port: Int = DEFAULT_PORT) {

    companion object {
        const val DEFAULT_PORT = 5234
    }

    private class User(val userId: Int, val email: String) {
        var fullName = ""
        var phoneNumber: String? = null
        var activeLibraryToneId: Int? = null
        var activeUserToneId: Int? = null
    }

    private class LibraryTone(val toneId: Int, val name: String, val category: String, val durationSec: Double)

    private class UserTone(
        val userToneId: Int, val ownerId: Int, val name: String, val fileUrl: String,
        val durationSec: Double, val source: String, val submittedAt: String,
    ) {
        var status = "Pending"
        var rejectionReason: String? = null
        var reviewedAt: String? = null
    }

    private class Reply(val code: Int, val body: ByteArray, val contentType: String)

    private val lock = Any()
    private val random = SecureRandom()
    private val startedAt = Instant.now().toString()
    private val users = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Int>()
    private val userTones = mutableListOf<UserTone>()
    private val files = mutableMapOf<String, Pair<ByteArray, String>>()
    private val library = loadLibrary()
    private var server: HttpServer? = null

    fun start(): BackendStub {
        val s = HttpServer.create(InetSocketAddress("localhost", port), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The code last sent to this address and not yet used (what the e-mail would carry). */
    fun codeFor(email: String): String? = synchronized(lock) { codes[email.trim()] }

    /** Forgets every user, code, session and upload (the library stays). */
    fun reset() = synchronized(lock) {
        users.clear(); codes.clear(); tokens.clear(); userTones.clear(); files.clear()
    }

    private fun loadLibrary(): List<LibraryTone> {
        val text = BackendStub::class.java.getResourceAsStream("/library.tsv")?.bufferedReader()?.readText()
            ?: java.io.File("stubs/library.tsv").readText()
        return text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.mapIndexed { i, line ->
            val (name, category, duration) = line.split('\t')
            LibraryTone(i + 1, name, category, duration.toDouble())
        }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(lock) { route(exchange) }
        } catch (e: Exception) {
            text(500, "Stand-in error: ${e.message}")
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath.trimEnd('/')
        val query = parseQuery(ex.requestURI.rawQuery)
        val seg = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }

        if (method == "GET" && seg.firstOrNull() == "media") {
            val file = files[path] ?: libraryAudio(path) ?: return text(404, "No such file.")
            return Reply(200, file.first, file.second)
        }
        return when {
            method == "POST" && path == "/api/Auth/send-otp" -> sendOtp(body(ex))
            method == "POST" && path == "/api/Auth/verify-otp" -> verifyOtp(body(ex))
            method == "GET" && path == "/api/Tone" -> json(200, JsonArray(
                library.filter { query["category"].isNullOrBlank() || it.category == query["category"] }.map { toneJson(it) }))
            method == "GET" && path == "/api/Tone/categories" -> json(200, JsonArray(library.map { it.category }.distinct().map { JsonPrimitive(it) }))
            method == "POST" && seg.size == 4 && seg[0] == "api" && seg[1] == "Admin" && seg[2] == "review" ->
                review(seg[3].toIntOrNull(), query["status"], query["reason"])
            else -> {
                val user = userFor(ex) ?: return json(401, result(false, "Unknown or missing token."))
                when {
                    method == "GET" && path == "/api/User/me" -> json(200, profileJson(user))
                    method == "PUT" && path == "/api/User/profile" -> updateProfile(user, body(ex))
                    method == "GET" && seg.size == 5 && seg[1] == "User" && seg[2] == "by-phone" && seg[4] == "active-tone" ->
                        lookUpPhone(seg[3])
                    method == "POST" && path == "/api/UserTone/record" -> record(user, ex)
                    method == "GET" && path == "/api/UserTone/my-tones" -> json(200, JsonArray(
                        userTones.filter { it.ownerId == user.userId && (query["status"].isNullOrBlank() || it.status == query["status"]) }
                            .sortedByDescending { it.userToneId }.map { userToneJson(it) }))
                    method == "PUT" && path == "/api/UserTone/set-active" -> setActive(user, body(ex))
                    else -> text(404, "No route for $method $path.")
                }
            }
        }
    }

    private fun sendOtp(body: JsonObject): Reply {
        val email = body.string("email")?.trim().orEmpty()
        if (!email.contains("@")) return json(400, result(false, "Please enter a valid email address."))
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[backend stand-in] one-time code for $email: $code")
        return json(200, result(true, "A code was sent to $email."))
    }

    private fun verifyOtp(body: JsonObject): Reply {
        val email = body.string("email")?.trim().orEmpty()
        val code = body.string("otpCode")
        if (code == null || codes[email] != code) return json(200, result(false, "That code is not right or has expired."))
        codes.remove(email)
        val isNewUser = email !in users
        val user = users.getOrPut(email) { User(users.size + 1, email) }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.userId
        return json(200, buildJsonObject {
            put("success", true); put("message", "Signed in."); put("token", token)
            put("userId", user.userId); put("isNewUser", isNewUser)
        })
    }

    private fun updateProfile(user: User, body: JsonObject): Reply {
        val fullName = body.string("fullName")?.trim().orEmpty()
        if (fullName.isEmpty()) return json(400, result(false, "A full name is required."))
        user.fullName = fullName
        body.string("phoneNumber")?.let { user.phoneNumber = it }
        return json(200, result(true, "Profile saved."))
    }

    private fun lookUpPhone(number: String): Reply {
        val wanted = lastNine(number)
        val match = users.values.firstOrNull { u ->
            val phone = u.phoneNumber?.filter { it.isDigit() }
            !phone.isNullOrEmpty() && lastNine(phone) == wanted && activeToneJson(u) != null
        } ?: return json(200, buildJsonObject { put("found", false) })
        return json(200, buildJsonObject {
            put("found", true); put("callerName", match.fullName); put("activeTone", activeToneJson(match)!!)
        })
    }

    private fun lastNine(number: String) = number.filter { it.isDigit() }.takeLast(9)

    private fun record(user: User, ex: HttpExchange): Reply {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return text(400, "Expected a multipart/form-data body.")
        val fields = mutableMapOf<String, String>()
        var upload: Pair<String, ByteArray>? = null
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                if (fileName != null) upload = fileName to part.body.readByteArray()
                else fields[name] = part.body.readUtf8()
            }
        }
        val file = upload ?: return text(400, "The audio file is missing.")
        val name = fields["name"]?.trim()
        if (name.isNullOrEmpty()) return text(400, "The tone needs a name.")
        val duration = fields["durationSec"]?.toDoubleOrNull() ?: return text(400, "durationSec is missing or not a number.")
        val source = fields["source"]?.trim()
        if (source.isNullOrEmpty()) return text(400, "The source (Recorded or Uploaded) is missing.")
        if (file.second.isEmpty()) return text(400, "The audio file is empty.")

        val id = (userTones.maxOfOrNull { it.userToneId } ?: 100) + 1
        val url = "/media/user/$id/${file.first.ifBlank { "tone.m4a" }}"
        files[url] = file.second to "audio/mp4"
        val tone = UserTone(id, user.userId, name, url, duration, source, Instant.now().toString())
        userTones += tone
        return json(200, userToneJson(tone))
    }

    private fun setActive(user: User, body: JsonObject): Reply {
        val libraryId = body["LibraryToneId"]?.jsonPrimitive?.intOrNull
        val userToneId = body["UserToneId"]?.jsonPrimitive?.intOrNull
        when {
            libraryId != null && library.any { it.toneId == libraryId } -> {
                user.activeLibraryToneId = libraryId; user.activeUserToneId = null
            }
            userToneId != null -> {
                val tone = userTones.firstOrNull { it.userToneId == userToneId && it.ownerId == user.userId }
                    ?: return json(400, result(false, "No such tone of yours."))
                if (tone.status != "Approved") return json(400, result(false, "Only an approved tone can be set active."))
                user.activeUserToneId = userToneId; user.activeLibraryToneId = null
            }
            else -> return json(400, result(false, "No known tone was given."))
        }
        return json(200, result(true, "Active tone set."))
    }

    private fun review(userToneId: Int?, status: String?, reason: String?): Reply {
        val tone = userTones.firstOrNull { it.userToneId == userToneId } ?: return text(404, "No such tone.")
        if (status != "Approved" && status != "Rejected") return text(400, "status must be Approved or Rejected.")
        tone.status = status
        tone.rejectionReason = if (status == "Rejected") reason else null
        tone.reviewedAt = Instant.now().toString()
        return json(200, userToneJson(tone))
    }

    private fun userFor(ex: HttpExchange): User? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val id = tokens[token] ?: return null
        return users.values.firstOrNull { it.userId == id }
    }

    private fun profileJson(u: User) = buildJsonObject {
        put("userId", u.userId); put("fullName", u.fullName); put("email", u.email)
        put("phoneNumber", u.phoneNumber?.let { JsonPrimitive(it) } ?: JsonNull)
        put("activeTone", activeToneJson(u) ?: JsonNull)
    }

    /** The active tone in the UserToneResponse shape, a library tone included. */
    private fun activeToneJson(u: User): JsonObject? {
        u.activeUserToneId?.let { id -> userTones.firstOrNull { it.userToneId == id }?.let { return userToneJson(it) } }
        val tone = library.firstOrNull { it.toneId == u.activeLibraryToneId } ?: return null
        return buildJsonObject {
            put("userToneId", tone.toneId); put("name", tone.name); put("fileUrl", libraryUrl(tone))
            put("durationSec", tone.durationSec); put("source", "Library"); put("status", "Approved")
            put("submittedAt", startedAt)
        }
    }

    private fun userToneJson(t: UserTone) = buildJsonObject {
        put("userToneId", t.userToneId); put("name", t.name); put("fileUrl", t.fileUrl)
        put("durationSec", t.durationSec); put("source", t.source); put("status", t.status)
        put("rejectionReason", t.rejectionReason?.let { JsonPrimitive(it) } ?: JsonNull)
        put("submittedAt", t.submittedAt)
        put("reviewedAt", t.reviewedAt?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    private fun toneJson(t: LibraryTone) = buildJsonObject {
        put("toneId", t.toneId); put("name", t.name); put("category", t.category)
        put("fileUrl", libraryUrl(t)); put("durationSec", t.durationSec)
    }

    private fun libraryUrl(t: LibraryTone) = "/media/library/${t.toneId}.wav"

    /** Library audio is a plain sine tone of the listed length, as 8 kHz 16-bit mono WAV. */
    private fun libraryAudio(path: String): Pair<ByteArray, String>? {
        val id = Regex("""^/media/library/(\d+)\.wav$""").find(path)?.groupValues?.get(1)?.toInt() ?: return null
        val tone = library.firstOrNull { it.toneId == id } ?: return null
        val rate = 8000
        val samples = (tone.durationSec * rate).toInt()
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { i -> pcm.putShort((sin(2 * PI * (330 + 40 * id) * i / rate) * 12000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(samples * 2)
        }
        return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray() to "audio/wav"
    }

    private fun body(ex: HttpExchange): JsonObject =
        Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }).jsonObject

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun result(success: Boolean, message: String) = buildJsonObject {
        put("success", success); put("message", message)
    }

    private fun json(code: Int, body: JsonElement) = Reply(code, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun text(code: Int, message: String) = Reply(code, message.toByteArray(), "text/plain; charset=utf-8")
}

/** `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BackendStubKt` */
fun main() {
    val stub = BackendStub().start()
    println("[backend stand-in] listening on http://localhost:${stub.port}/ (Ctrl-C stops it)")
    Thread.currentThread().join()
}
