/*
 * Holds the database module's client, the helpers that turn a query into query-string parts, and
 * the one request function every table operation calls. Each helper answers an empty string when
 * it has nothing to add. appendQueryString drops empty parts before joining, so absent parts leave
 * no stray ampersands. request sets the key, token, schema, range and Prefer headers, then applies
 * the caller's headers and body.
 */
package io.github.obletro.supabase.database

import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import io.github.obletro.supabase.Supabase
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.gson.gson

/** How the server counts the rows that a request touches. */
enum class Count { Exact, Planned, Estimated }

enum class OrderBy { Ascending, Descending }

/**
 * expectSuccess stays at Ktor's default of off, so error statuses come back as responses for
 * request to turn into exceptions; WebSockets serves listen.
 */
internal val client = HttpClient(CIO) {
    install(ContentNegotiation) { gson() }
    install(WebSockets)
}

internal fun databaseURL() = "$API/rest/v1"

internal val applicationJson: HeadersBuilder.() -> Unit = {
    append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
}

/**
 * E.g. ("select=*", "", "limit=5") gives select=*&limit=5.
 */
internal fun appendQueryString(vararg parts: String) = parts.filter { it.isNotEmpty() }.joinToString("&")

internal fun asQueryStringSelect(selections: List<String>) =
    if (selections.isEmpty()) "" else "select=" + selections.joinToString(",")

internal val asQueryStringFilter: List<Filter>.() -> String = { joinToString("&") { it.asQueryString() } }

internal fun asQueryStringOrder(orders: List<Modifier.Order>) =
    if (orders.isEmpty()) "" else "order=" + orders.joinToString(",") {
        val direction = if (it.orderBy == OrderBy.Ascending) "asc" else "desc"
        "${it.column}.$direction.${if (it.nullsFirst) "nullsfirst" else "nullslast"}"
    }

internal fun limitToString(limit: Int?) = limit?.let { "limit=$it" } ?: ""

/**
 * Sends a request in the given schema, with the key, the session's token and the body as JSON;
 * answers the stored rows. An error status throws SupabaseDatabaseException with the server's message.
 */
internal suspend fun HttpClient.request(
    url: String,
    schema: String,
    method: HttpMethod,
    range: Pair<Int, Int>?,
    count: Count?,
    body: Any = EmptyContent,
    merge: Boolean = false,
    headers: HeadersBuilder.() -> Unit = {},
): HttpResponse {
    val response = request(url) {
        this.method = method
        header("apikey", API_KEY)
        Supabase.token?.let { bearerAuth(it) }
        header("Accept-Profile", schema)
        header("Content-Profile", schema)
        range?.let { header(HttpHeaders.Range, "${it.first}-${it.second}") }
        // return=representation is always asked, so the answer holds the rows; e.g. count Exact
        // with merge gives count=exact,return=representation,resolution=merge-duplicates.
        val prefer = listOfNotNull(
            count?.let { "count=${it.name.lowercase()}" },
            "return=representation",
            "resolution=merge-duplicates".takeIf { merge }
        )
        header("Prefer", prefer.joinToString(","))
        // The caller's headers go last, after the defaults above.
        headers(headers)
        setBody(body)
    }
    if (!response.status.isSuccess())
        // The error body must decode as a JSON object; a missing message field yields the text
        // null.
        throw SupabaseDatabaseException(response.body<Map<String, Any?>>()["message"].toString())
    return response
}
