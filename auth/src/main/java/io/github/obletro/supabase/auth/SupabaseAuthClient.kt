/*
 * Shared pieces for auth requests: one CIO client that decodes JSON with Gson, the auth base URL,
 * a request extension adding the apikey header, and a headers extension adding a bearer token only
 * when Supabase.token is set.
 */
package io.github.obletro.supabase.auth

import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import io.github.obletro.supabase.Supabase
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.serialization.gson.gson

// An error status throws, with the server's answer in its message.
internal val client = HttpClient(CIO) {
    expectSuccess = true
    install(ContentNegotiation) { gson() }
}

/**
 * API is read on each call, so a value set after load is used.
 */
internal fun authURL() = "$API/auth/v1"

internal val apiKey: HttpRequestBuilder.() -> Unit = { header("apikey", API_KEY) }

internal val authorize: HeadersBuilder.() -> Unit = {
    Supabase.token?.let { append(HttpHeaders.Authorization, "Bearer $it") }
}
