package io.github.obletro.supabase.auth

import io.github.obletro.supabase.Supabase
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector

/**
 * Refresh the existing user access token to get a new one. The token should have a valid refresh token to use this method successfully.
 */
internal suspend fun FlowCollector<Session>.refreshSession(currentSession: Session) {
    val endpoint = "${authURL()}/token?grant_type=refresh_token"
    val payload = mapOf("refresh_token" to currentSession.refreshToken)
    val request = HttpRequestBuilder().apply {
        url(endpoint)
        contentType(ContentType.Application.Json)
        headers {
            apiKey(this@apply)
        }
        setBody(payload)
        method = HttpMethod.Post
    }
    val response = HttpStatement(request, client).execute()
    val tokens = response.call.body<Map<String, Any?>>()
    // Only the tokens come from the response; the user ID is carried over from the current
    // session.
    val session = Session(currentSession.userID, tokens)
    // The stored session and the request token are both updated before emitting, so collectors already
    // see the new access token.
    io.github.obletro.supabase.auth.session.value = session
    Supabase.setAuth(session.accessToken)
    emit(session)
}
