/*
 * Talks to a JSON HTTP API at `origin` for sign-in, session checks, a family member list, private
 * call invitations and notification registration. Every public method goes through `request`,
 * which runs on the IO dispatcher, sends cookies held by the shared `CookieManager` and stores any
 * `Set-Cookie` headers back into it. Statuses other than 200, 201 and 204 become a `Failure`.
 * Calls made after sign-in pass the CSRF token of a `MeetSession` obtained from `exchange` or
 * `session`.
 */
package net.garverix.meet

import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class MeetApi(
    private val cookies: CookieManager,
    private val origin: String,
) {
    suspend fun challenge(): SignInChallenge {
        val response = request("/api/v1/android/challenge", "POST", JSONObject())
        return SignInChallenge(
            nonce = response.getString("nonce"),
            webClientId = response.getString("web_client_id"),
        )
    }

    suspend fun exchange(token: String): MeetSession =
        request("/api/v1/android/session", "POST", JSONObject().put("id_token", token)).toSession()

    /**
     * Only a 401 becomes null, meaning no signed-in session; other `Failure` statuses and all
     * other exceptions reach the caller.
     */
    suspend fun session(): MeetSession? =
        try {
            request("/api/v1/android/session", "GET").toSession()
        } catch (failure: Failure) {
            if (failure.status == HttpURLConnection.HTTP_UNAUTHORIZED) null else throw failure
        }

    suspend fun signOut(session: MeetSession) {
        request("/api/v1/android/session", "DELETE", csrfToken = session.csrfToken)
    }

    suspend fun familyMembers(): List<FamilyMember> {
        val response = request("$directPath/members", "GET")
        val members = response.getJSONArray("members")
        return (0 until members.length()).map { index ->
            val member = members.getJSONObject(index)
            FamilyMember(
                id = member.getString("id"),
                name = member.getString("name"),
            )
        }
    }

    suspend fun privateCall(id: String? = null): PrivateCall? {
        // Without an id this reads the collection path itself; with one, it reads that invitation.
        val path =
            if (id == null) {
                directPath
            } else {
                "$directPath/$id"
            }
        // `optJSONObject` gives null when "invitation" is absent or not an object, so the method
        // returns null rather than throwing.
        val invitation = request(path, "GET").optJSONObject("invitation") ?: return null
        return invitation.toCall()
    }

    suspend fun invite(
        member: FamilyMember,
        session: MeetSession,
    ): PrivateCall {
        val response =
            request(
                path = directPath,
                method = "POST",
                body = JSONObject().put("recipient", member.id),
                csrfToken = session.csrfToken,
            )
        return response.getJSONObject("invitation").toCall()
    }

    suspend fun respond(
        id: String,
        action: String,
        session: MeetSession,
    ): PrivateCall {
        val response =
            request(
                path = "$directPath/$id/respond",
                method = "POST",
                body = JSONObject().put("action", action),
                csrfToken = session.csrfToken,
            )
        return response.getJSONObject("invitation").toCall()
    }

    suspend fun registerNotifications(
        installationId: String,
        session: MeetSession,
    ) {
        request(
            path = "$directPath/device",
            method = "POST",
            body = JSONObject().put("installation_id", installationId),
            csrfToken = session.csrfToken,
        )
    }

    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        csrfToken: String? = null,
    ): JSONObject =
        withContext(Dispatchers.IO) {
            val target = origin + path
            val connection = URI(target).toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // A 3xx reply is not followed and, not being an accepted status, ends in a
                // `Failure`.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Accept", "application/json")

                // Cookies are looked up for the full URL, so a session cookie stored by an earlier
                // response is sent on later calls.
                cookies.getCookie(target)?.let { connection.setRequestProperty("Cookie", it) }
                csrfToken?.let { connection.setRequestProperty("X-CSRF-Token", it) }
                if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/json")
                    // `doOutput` must be set before `outputStream` is opened; the body is written
                    // before `responseCode` is read.
                    connection.doOutput = true
                    connection.outputStream.use { output ->
                        output.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                val status = connection.responseCode
                val setCookies =
                    connection.headerFields
                        .entries
                        .firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }
                        ?.value
                        .orEmpty()
                // Cookies are saved before the status check, so even failing responses update the
                // jar; `flush` persists them.
                if (setCookies.isNotEmpty()) {
                    setCookies.forEach { cookies.setCookie(target, it) }
                    cookies.flush()
                }

                // For example, a 401 throws `Failure(401)`, which `session` turns into null.
                if (status !in setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT)) {
                    throw Failure(status)
                }
                // A 204 carries no body, so an empty object is returned instead of parsing, which
                // `signOut` relies on.
                if (status == HttpURLConnection.HTTP_NO_CONTENT) return@withContext JSONObject()
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
            } finally {
                // Runs whether the request succeeded or threw.
                connection.disconnect()
            }
        }

    /**
     * Only "direct_calls_enabled" may be missing, in which case it defaults to false. The other
     * `get` calls throw `JSONException`, which is not an `IOException` and is not caught by
     * `session`.
     */
    private fun JSONObject.toSession(): MeetSession =
        MeetSession(
            approved = getBoolean("approved"),
            email = getString("email"),
            callsEnabled = getBoolean("calls_enabled"),
            csrfToken = getString("csrf_token"),
            directCallsEnabled = optBoolean("direct_calls_enabled"),
        )

    /**
     * Every field is required; any missing key throws `JSONException`.
     */
    private fun JSONObject.toCall(): PrivateCall =
        PrivateCall(
            id = getString("id"),
            phase = getString("phase"),
            expiresAt = getLong("expires_at"),
            incoming = getBoolean("incoming"),
            peer = getString("peer"),
            canJoin = getBoolean("can_join"),
            canAnswer = getBoolean("can_answer"),
            canEnd = getBoolean("can_end"),
        )

    /**
     * Carries the HTTP status of a rejected response so callers can branch on it.
     */
    class Failure(val status: Int) : IOException()

    private companion object {
        const val directPath = "/api/v1/android/direct"
    }
}
