// Stand-in for the Meet server: the Android API, the two room pages and the releases that the app asks for,
// on 127.0.0.1, with the family and its newest release from a data file (stubs/family.json) and the rest in memory.
package net.garverix.meet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MeetServer(var data: JSONObject, port: Int = 0) {
    class Call(val id: String, val from: String, val to: String, val expiresAt: Long, var phase: String)

    private class Session(val email: String, val csrf: String = token())

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val origin = "http://127.0.0.1:${http.address.port}"
    private val nonces = mutableSetOf<String>()
    private val sessions = mutableMapOf<String, Session>()
    val calls = mutableListOf<Call>()
    val devices = mutableMapOf<String, String>()

    init {
        http.createContext("/") { exchange ->
            val (status, body) =
                try {
                    synchronized(this) { answer(exchange) }
                } catch (failure: Exception) {
                    400 to JSONObject().put("error", failure.toString())
                }
            val bytes = body?.toString()?.toByteArray().takeIf { status != 204 }
            val type = if (body is JSONObject) "application/json" else "text/html"
            exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let(exchange.responseBody::write)
            exchange.close()
        }
        http.start()
    }

    fun reset(next: JSONObject) =
        synchronized(this) {
            data = next
            listOf(nonces, sessions.keys, calls, devices.keys).forEach { it.clear() }
        }

    fun account(email: String) = accounts().first { it.getString("email") == email }

    private fun accounts() = data.getJSONArray("accounts").let { all -> (0 until all.length()).map(all::getJSONObject) }

    private fun answer(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        when {
            path == "$API/challenge" && method == "POST" -> {
                val nonce = token().also(nonces::add)
                return 200 to JSONObject().put("nonce", nonce).put("web_client_id", data.getString("web_client_id"))
            }
            path == "$API/session" && method == "POST" -> return signIn(exchange, body.getString("id_token"))
            path == "$API/release" -> return 200 to data.getJSONObject("release")
            path == "/android/download/${data.getJSONObject("release").getInt("version_code")}" ->
                return 200 to "Family Meet ${data.getJSONObject("release").getString("name")}"
        }
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().joinToString(";")
        val id = Regex("meet_session=(\\w+)").find(cookie)?.groupValues?.get(1)
        val session = sessions[id] ?: return 401 to JSONObject().put("error", "signed out")
        val me = session.email
        if (method != "GET" && exchange.requestHeaders.getFirst("X-CSRF-Token") != session.csrf) {
            return 403 to JSONObject().put("error", "csrf")
        }
        val callPath = Regex("$DIRECT/([0-9a-f]{32})(/respond)?").matchEntire(path)
        val call = callPath?.let { match -> calls.find { it.id == match.groupValues[1] && me in listOf(it.from, it.to) } }
        return when {
            path == "$API/session" && method == "GET" -> 200 to sessionJson(session)
            path == "$API/session" && method == "DELETE" -> {
                sessions.remove(id)
                exchange.responseHeaders.add("Set-Cookie", "meet_session=; Max-Age=0; Path=/")
                204 to null
            }
            path == "/android/room" || path.startsWith("/android/call/") ->
                200 to "<!doctype html><title>Family Meet</title><p>${account(me).getString("name")} in $path</p>"
            path == "$DIRECT/members" -> {
                val others = accounts().filter { it.getBoolean("approved") && it.getString("email") != me }
                val members = others.map { JSONObject().put("id", it.getString("email")).put("name", it.getString("name")) }
                200 to JSONObject().put("members", JSONArray(members))
            }
            path == "$DIRECT/device" && method == "POST" -> {
                devices[me] = body.getString("installation_id")
                204 to null
            }
            path == DIRECT && method == "GET" -> 200 to invitation(calls.lastOrNull { me in listOf(it.from, it.to) && it.open() }, me)
            path == DIRECT && method == "POST" -> invite(me, body.getString("recipient"))
            call == null -> 404 to JSONObject().put("error", "no such call")
            callPath.groupValues[2].isEmpty() -> 200 to invitation(call, me)
            else -> respond(call, me, body.getString("action"))
        }
    }

    private fun signIn(exchange: HttpExchange, idToken: String): Pair<Int, Any?> {
        val claims = JSONObject(Base64.getUrlDecoder().decode(idToken.split(".")[1]).decodeToString())
        val known = accounts().any { it.getString("email") == claims.getString("email") }
        if (!nonces.remove(claims.getString("nonce")) || claims.getString("aud") != data.getString("web_client_id") || !known) {
            return 401 to JSONObject().put("error", "invalid id token")
        }
        val id = token()
        val session = Session(claims.getString("email")).also { sessions[id] = it }
        exchange.responseHeaders.add("Set-Cookie", "meet_session=$id; Path=/; HttpOnly")
        return 200 to sessionJson(session)
    }

    private fun sessionJson(session: Session): JSONObject {
        val account = account(session.email)
        return JSONObject()
            .put("approved", account.getBoolean("approved"))
            .put("email", session.email)
            .put("calls_enabled", account.getBoolean("calls"))
            .put("csrf_token", session.csrf)
            .put("direct_calls_enabled", account.getBoolean("direct"))
    }

    private fun invite(me: String, recipient: String): Pair<Int, Any?> {
        val callee = accounts().find { it.getString("email") == recipient && it.getBoolean("approved") }
        if (callee == null || recipient == me) return 404 to JSONObject().put("error", "no such member")
        val busy = calls.any { it.open() && listOf(it.from, it.to).any { party -> party == me || party == recipient } }
        val call = Call(token(), me, recipient, System.currentTimeMillis() / 1000 + RING_SECONDS, if (busy) "busy" else "ringing")
        calls += call
        return 201 to invitation(call, me)
    }

    private fun respond(call: Call, me: String, action: String): Pair<Int, Any?> {
        val ringingHere = call.open() && call.phase == "ringing" && call.to == me
        val next =
            when (action) {
                "accept" -> "accepted".takeIf { ringingHere }
                "decline" -> "declined".takeIf { ringingHere }
                "end" -> "ended".takeIf { call.open() }
                else -> null
            } ?: return 409 to JSONObject().put("error", "cannot $action a ${call.phase} call")
        call.phase = next
        return 200 to invitation(call, me)
    }

    private fun Call.open(): Boolean {
        if (phase == "ringing" && System.currentTimeMillis() / 1000 >= expiresAt) phase = "missed"
        return phase == "ringing" || phase == "accepted"
    }

    private fun invitation(call: Call?, me: String): JSONObject {
        val json = JSONObject()
        if (call == null) return json.put("invitation", JSONObject.NULL)
        val open = call.open()
        val incoming = call.to == me
        return json.put(
            "invitation",
            JSONObject()
                .put("id", call.id)
                .put("phase", call.phase)
                .put("expires_at", call.expiresAt)
                .put("incoming", incoming)
                .put("peer", account(if (incoming) call.from else call.to).getString("name"))
                .put("can_join", call.phase == "accepted")
                .put("can_answer", incoming && call.phase == "ringing")
                .put("can_end", open && !(incoming && call.phase == "ringing")),
        )
    }

    companion object {
        const val API = "/api/v1/android"
        const val DIRECT = "$API/direct"
        const val RING_SECONDS = 30

        fun token() = UUID.randomUUID().toString().replace("-", "")

        /** Starts the server alone: arguments are the port (8080) and the data file (stubs/family.json). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = MeetServer(JSONObject(File(args.getOrElse(1) { "stubs/family.json" }).readText()), args.getOrElse(0) { "8080" }.toInt())
            println("Meet server stand-in on ${server.origin}")
        }
    }
}
