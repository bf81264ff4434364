/*
 * Fetches the current user with an authorized GET to the auth endpoint, reads the JSON body as a
 * map, and emits a User built from its "user" entry.
 */
package io.github.obletro.supabase.auth

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.FlowCollector

/**
 * Retrieve the user profile and emit it.
 */
internal suspend fun FlowCollector<User>.collectUser() {
    val endpoint = "${authURL()}/user"
    val request = HttpRequestBuilder().apply {
        url(endpoint)
        headers {
            apiKey(this@apply)
            authorize()
        }
        method = HttpMethod.Get
    }
    val response = HttpStatement(request, client).execute()
    val map = response.call.body<Map<String, Any?>>()
    // A missing or non-map "user" entry makes this cast throw, so nothing is emitted.
    val user = User(map["user"] as Map<String, Any?>)
    emit(user)
}
