/*
 * Its invoke ignores the HeadersBuilder it receives and adds the apikey header through the request
 * builder given at construction.
 */
package io.github.obletro.supabase.auth

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HeadersBuilder

internal class SignUpWithPhoneHeaders(
    private val builder: HttpRequestBuilder,
) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        apiKey(builder)
    }
}
