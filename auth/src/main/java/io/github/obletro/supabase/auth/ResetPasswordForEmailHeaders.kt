package io.github.obletro.supabase.auth

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HeadersBuilder

// Header block for the password reset request: adds the API key to the request.
internal class ResetPasswordForEmailHeaders(private val request: HttpRequestBuilder) : (HeadersBuilder) -> Unit {
    /**
     * The passed builder is ignored; apiKey gets the stored request instead.
     */
    override fun invoke(headers: HeadersBuilder) {
        apiKey(request)
    }
}
