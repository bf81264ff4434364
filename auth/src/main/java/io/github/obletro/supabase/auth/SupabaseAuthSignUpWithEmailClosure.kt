/*
 * Registers a user by email and password, posting to the auth signup endpoint with optional
 * redirect, metadata and captcha token. The reply is parsed into a User and, when present, a
 * Session. That session is stored in shared state and its access token is installed before the
 * pair is emitted.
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
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.flow.FlowCollector

internal class SupabaseAuthSignUpWithEmailClosure(
        private val redirectTo: String?,
        private val email: String,
        private val password: String,
        private val data: Map<String, Any>?,
        private val captchaToken: String?,
) : suspend (FlowCollector<Pair<Session?, User>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Pair<Session?, User>>) {
        val url =
                authURL() + "/signup${redirectTo?.let { "?redirect_to=${it.encodeURLParameter()}" } ?: ""}"

        val body =
                hashMapOf<String, Any?>("email" to email, "password" to password).apply {
                    // Optional keys are added only when given, so a null data or captchaToken
                    // leaves the key out of the body.
                    data?.let { this["data"] = it }
                    captchaToken?.let { this["gotrue_meta_security"] = mapOf("captcha_token" to it) }
                }

        val response =
                client.post {
                    url(url)
                    contentType(ContentType.Application.Json)
                    headers {
                        apiKey(this@post)
                    }
                    setBody(body)
                }

        val responseBody = response.body<Map<String, Any?>>()
        // A missing or non-map "user" field makes this cast throw, and nothing is emitted.
        val user = User(responseBody["user"] as Map<String, Any?>)
        // A session is only returned when the sign-up does not require confirmation
        val session = if (responseBody.containsKey("access_token")) Session(user.id, responseBody) else null
        // The shared session is overwritten on every call, so a sign-up that needs confirmation
        // resets it to null.
        io.github.obletro.supabase.auth.session.value = session
        if (session != null) {
            // Only a returned session changes the auth token; otherwise the previous token is left
            // as it was.
            Supabase.setAuth(session.accessToken)
        }
        collector.emit(Pair(session, user))
    }
}
