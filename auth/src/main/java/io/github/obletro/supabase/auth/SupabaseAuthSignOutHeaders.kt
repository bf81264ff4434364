/*
 * Fills sign-out headers by calling apiKey on the held request and then authorize on the given
 * headers.
 */
package io.github.obletro.supabase.auth

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HeadersBuilder

internal class SupabaseAuthSignOutHeaders(
    private val request: HttpRequestBuilder
) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        apiKey(request)
        authorize(headers)
    }

}
