// Stand-in for the sign-in service: users and tokens in memory, nothing more (no hashing or expiry, and mail only noted).
package stubs

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.random.Random

private class Account(val user: MutableMap<String, Any?>, var password: String?)

private val accounts = ConcurrentHashMap<String, Account>()
private val accessTokens = ConcurrentHashMap<String, Account>()
private val refreshTokens = ConcurrentHashMap<String, Account>()
/** The SMS codes "sent", by phone number: the phone's inbox. */
val smsCodes = ConcurrentHashMap<String, String>()
/** Where each confirmation mail "sent" leads back to, by email address. */
val confirmRedirects = ConcurrentHashMap<String, String>()
private val resetRequests = ConcurrentLinkedQueue<String>()

private fun find(field: String, value: Any?) = accounts.values.find { value != null && it.user[field] == value }

private fun newAccount(fields: Map<String, Any?>, password: String?) = Account(
    (fields + mapOf("id" to UUID.randomUUID().toString(), "created_at" to OffsetDateTime.now().toString()))
        .toMutableMap(), password
).also { accounts[it.user["id"] as String] = it }

private fun session(account: Account): Map<String, Any?> {
    // Tokens here are random UUIDs looked up in memory, whereas the real auth service issues
    // signed JWT access tokens that a client can decode.
    val access = UUID.randomUUID().toString()
    val refresh = UUID.randomUUID().toString()
    accessTokens[access] = account
    refreshTokens[refresh] = account
    return mapOf(
        "access_token" to access, "token_type" to "bearer", "expires_in" to 3600,
        "refresh_token" to refresh, "user" to account.user
    )
}

private fun ApplicationCall.bearer() = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")

internal fun Route.auth() = route("/auth/v1") {
    post("/signup") {
        val body = call.json()
        val field = if (body["email"] != null) "email" else "phone"
        if (find(field, body[field]) != null) return@post call.fail(HttpStatusCode.BadRequest, "User already registered")
        val account = newAccount(
            mapOf(field to body[field], "user_metadata" to (body["data"] ?: emptyMap<String, Any?>())),
            body["password"] as String?
        )
        if (field == "email") {
            call.request.queryParameters["redirect_to"]?.let { confirmRedirects[body["email"] as String] = it }
            return@post call.answer(session(account))
        }
        val code = "%06d".format(Random.nextInt(1_000_000))
        smsCodes[body["phone"] as String] = code
        println("SMS code for ${body["phone"]}: $code")
        call.answer(mapOf("user" to account.user))
    }
    post("/token") {
        val body = call.json()
        val account = when (call.request.queryParameters["grant_type"]) {
            "password" -> (find("email", body["email"]) ?: find("phone", body["phone"]))
                ?.takeIf { it.password == body["password"] }
            "refresh_token" -> refreshTokens.remove(body["refresh_token"])
            "id_token" -> {
                // Any provider and id_token pair is accepted, and an unseen one gets a new
                // account; the real service verifies the ID token with the provider.
                val identity = "${body["provider"]}:${body["id_token"]}"
                find("identity", identity) ?: newAccount(mapOf("identity" to identity), null)
            }
            else -> null
        } ?: return@post call.fail(HttpStatusCode.BadRequest, "Invalid login credentials")
        call.answer(session(account))
    }
    post("/verify") {
        val body = call.json()
        val phone = body["phone"] as String?
        if (phone == null || smsCodes[phone] != body["token"])
            return@post call.fail(HttpStatusCode.BadRequest, "Token has expired or is invalid")
        smsCodes.remove(phone)
        call.answer(session(find("phone", phone)!!))
    }
    get("/user") {
        val account = accessTokens[call.bearer()] ?: return@get call.fail(HttpStatusCode.Unauthorized, "Invalid token")
        call.answer(mapOf("user" to account.user))
    }
    put("/user") {
        val account = accessTokens[call.bearer()] ?: return@put call.fail(HttpStatusCode.Unauthorized, "Invalid token")
        val body = call.json()
        for (field in listOf("email", "phone")) body[field]?.let { account.user[field] = it }
        (body["password"] as String?)?.let { account.password = it }
        body["data"]?.let { account.user["user_metadata"] = it }
        call.answer(mapOf("user" to account.user))
    }
    post("/logout") {
        // Only this access token is dropped, so the account's refresh tokens still work; the real
        // logout revokes the refresh tokens.
        accessTokens.remove(call.bearer()) ?: return@post call.fail(HttpStatusCode.Unauthorized, "Invalid token")
        call.respond(HttpStatusCode.NoContent)
    }
    post("/recover") {
        resetRequests.add(call.json()["email"] as String)
        call.answer(emptyMap<String, Any?>())
    }
}
