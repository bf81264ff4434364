/*
 * Registers a user by phone and password, then stores the result as the current auth state. The
 * request body is built from the required fields plus any optional ones given, sent as JSON to the
 * signup endpoint, and the reply is parsed into a User and, when present, a Session. The session
 * is published and the client token set before the pair is emitted.
 */
package io.github.obletro.supabase.auth

import io.github.obletro.supabase.Supabase
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Pair<Session?, User>>.signUpWithPhoneFlow(
    phone: String,
    password: String,
    data: Map<String, Any?>?,
    captchaToken: String?,
) {
    var url = authURL() + "/signup"

    // Optional entries are added only when non-null, so an omitted argument leaves its key out of
    // the request.
    val body = hashMapOf<String, Any?>("phone" to phone, "password" to password)
    if (data != null)
        body["data"] = data
    if (captchaToken != null)
        body["gotrue_meta_security"] = mapOf("captcha_token" to captchaToken)

    val response = client.post(url) {
        contentType(ContentType.Application.Json)
        headers { apiKey() }
        setBody(body)
    }
    val responseBody = response.body<Map<String, Any?>>()
    val user = User(responseBody["user"] as Map<String, Any?>)
    // The reply is read as a session only if it holds an access_token key; otherwise the result is
    // null.
    val session = if (responseBody.containsKey("access_token"))
        Session(user.id, responseBody)
    else
        null

    // Publish the new session and use its token for later requests
    io.github.obletro.supabase.auth.session.value = session
    // A null session still overwrites the published value, but the client's auth token is set only
    // when there is a session.
    if (session != null)
        Supabase.setAuth(session.accessToken)

    // The emit comes last, so collectors see state already updated.
    emit(session to user)
}
