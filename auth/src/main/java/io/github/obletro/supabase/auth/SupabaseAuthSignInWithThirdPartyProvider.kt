/*
 * Exchanges a third-party identity token for a user and an optional session once the returned flow
 * is collected. The JSON body is sent to the id_token grant endpoint, and the auth token is set
 * only when a session came back.
 */
package io.github.obletro.supabase.auth

import io.github.obletro.supabase.Supabase
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun signInWithThirdPartyProviderFlow(
    idToken: String,
    unencryptedNonce: String,
    clientKey: String,
    provider: Provider
): Flow<Pair<Session?, User>> = flow {
    val url = "${authURL()}/token?grant_type=id_token"
    val body = mapOf(
        "id_token" to idToken,
        "nonce" to unencryptedNonce,
        "client_id" to clientKey,
        "provider" to "$provider"
    )
    val response = client.post {
        url(url)
        contentType(ContentType.Application.Json)
        headers {
            apiKey(this@post)
        }
        setBody(body)
    }.body<Map<String, Any?>>()

    // This throws when the reply lacks a user map, before the session is touched.
    val user = User(response["user"] as Map<String, Any?>)
    // A session only exists when the response carries an access token
    val newSession = if (response.containsKey("access_token"))
        Session(user.id, response)
    else null
    // The assignment runs even when newSession is null, so a tokenless sign-in clears any earlier
    // stored session while leaving Supabase.setAuth uncalled.
    session.value = newSession
    if (newSession != null) {
        Supabase.setAuth(newSession.accessToken)
    }
    emit(newSession to user)
}
