/*
 * Shared HTTP plumbing for the storage calls: one CIO client that converts bodies with Gson, a
 * base URL derived from API, and a request helper that adds the API key and, when Supabase.token
 * is set, a bearer token. Any non-2xx answer becomes SupabaseStorageException, and the reified
 * overload then decodes a successful body as the caller's type.
 */
package io.github.obletro.supabase.storage

import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import io.github.obletro.supabase.Supabase
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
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

internal val client = HttpClient(CIO) {
    install(ContentNegotiation) { gson() }
}

/**
 * Reads API on each call, so API must be set before the first request, and a later change applies
 * to the next one.
 */
internal fun storageURL() = "$API/storage/v1"

internal val applicationJson: HeadersBuilder.() -> Unit = {
    append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
}

/**
 * Sends a request with the key, the session's token and the body as JSON. An error status throws
 * SupabaseStorageException with the server's message.
 */
internal suspend fun HttpClient.request(
    url: String,
    method: HttpMethod,
    body: Any = EmptyContent,
    headers: HeadersBuilder.() -> Unit = {},
): HttpResponse {
    val response = request(url) {
        this.method = method
        header("apikey", API_KEY)
        Supabase.token?.let { bearerAuth(it) }
        headers(headers)
        setBody(body)
    }
    if (!response.status.isSuccess())
        // The error body is read as a JSON object; with no message key, the exception's text is
        // "null".
        throw SupabaseStorageException(response.body<Map<String, Any?>>()["message"].toString())
    return response
}

/** The same request, answering its body as T. */
@JvmName("requestBody")
internal suspend inline fun <reified T> HttpClient.request(
    url: String,
    method: HttpMethod,
    body: Any = EmptyContent,
    noinline headers: HeadersBuilder.() -> Unit = {},
): T = request(url, method, body, headers).body()
