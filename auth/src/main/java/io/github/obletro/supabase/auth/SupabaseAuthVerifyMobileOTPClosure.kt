/*
 * Posts the phone, the token and the SMS type as JSON to the auth verify endpoint, adding a
 * redirect when one is given, then reads the reply as a map. A User is built from the reply's user
 * entry and a Session from the same map. Both reach the collector only after the shared session
 * flow and Supabase's auth token are updated.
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
import kotlinx.coroutines.flow.FlowCollector

/**
 * Verifies an SMS one-time password, stores the resulting session and emits it together with the user.
 */
internal class SupabaseAuthVerifyMobileOTPClosure(
    private val phone: String,
    private val token: String,
    private val redirectTo: String?
) : suspend (FlowCollector<Pair<Session, User>>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Pair<Session, User>>) {
        val authUrl = "${authURL()}/verify"
        val body: HashMap<String,String> = hashMapOf(
            "phone" to phone,
            "token" to token,
            "type" to "sms"
        ).apply {
            // The redirect key is sent only when a redirect was given.
            if (redirectTo!=null)
                put("redirect_to",redirectTo)
        }

        val response = client.post {
            url(authUrl)
            contentType(ContentType.Application.Json)
            headers(VerifyMobileOtpHeaders(this))
            setBody(body)
        }

        val responseBody = response.body<Map<String,Any?>>()
        val user = User(responseBody["user"] as Map<String, Any?>)
        val session = Session(user.id,responseBody)
        // This name is fully qualified because the local session hides the top-level flow.
        io.github.obletro.supabase.auth.session.value = session
        Supabase.setAuth(session.accessToken)
        collector.emit(Pair(session,user))
    }
}
