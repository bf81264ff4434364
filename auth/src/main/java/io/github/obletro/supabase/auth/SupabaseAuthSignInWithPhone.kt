/*
 * Signs in with a phone number and password once the returned cold flow is collected, by posting
 * both as JSON to the password-grant token endpoint. It then builds the user and session from the
 * reply, stores the session, passes its access token to Supabase.setAuth and emits the pair.
 */
package io.github.obletro.supabase.auth

import io.github.obletro.supabase.Supabase
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.call.body
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun signInWithPhoneFlow(
    phone: String,
    password: String
): Flow<Pair<Session, User>> = flow {
    val url = "${authURL()}/token?grant_type=password"
    val body = mapOf("phone" to phone, "password" to password)
    val response = client.post {
        url(url)
        contentType(ContentType.Application.Json)
        headers {
            apiKey(this@post)
        }
        setBody(body)
    }.body<Map<String, Any?>>()

    // The cast throws if the reply has no user map, which ends the flow before any state changes.
    val user = User(response["user"] as Map<String, Any?>)
    val newSession = Session(user.id, response)
    // The session is stored before emitting, so collectors already find it in place.
    session.value = newSession
    Supabase.setAuth(newSession.accessToken)
    emit(newSession to user)
}
