/*
 * Updates the signed-in user's attributes and emits the returned User once. Only arguments that
 * are non-null are put into the body, so callers send just the fields they want changed. The body
 * is sent as a JSON PUT with headers from UpdateUserHeaders.
 */
package io.github.obletro.supabase.auth

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<User>.updateUserFlow(
    email: UpdatableUserAttributes.Email?,
    phone: UpdatableUserAttributes.Phone?,
    password: UpdatableUserAttributes.Password?,
    emailChangeToken: UpdatableUserAttributes.EmailChangeToken?,
    data: UpdatableUserAttributes.Data?,
) {
    val url = authURL() + "/user"

    // If every argument is null, the body is an empty map.
    val body = hashMapOf<String, Any?>()

    if (email != null)
        body["email"] = email.value

    if (phone != null)
        body["phone"] = phone.value

    if (password != null)
        body["password"] = password.value

    if (emailChangeToken != null)
        body["email_change_token"] = emailChangeToken.value

    if (data != null)
        body["data"] = data.value

    client.put(url) {
        contentType(ContentType.Application.Json)
        // Adds the API key and an authorization header.
        headers(UpdateUserHeaders(this))
        setBody(body)
    }.body<Map<String, Any?>>().apply {
        // The reply must hold a "user" map; otherwise the cast throws.
        emit(User(this["user"] as Map<String, Any?>))
    }
}
