/*
 * Header lambda for update-user requests: applies apiKey on the wrapped request, then authorize on
 * the headers.
 */
package io.github.obletro.supabase.auth

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HeadersBuilder

internal class UpdateUserHeaders(private val request: HttpRequestBuilder) :
    (HeadersBuilder) -> Unit {

    override fun invoke(headers: HeadersBuilder) {
        request.apiKey()
        headers.authorize()
    }
}
