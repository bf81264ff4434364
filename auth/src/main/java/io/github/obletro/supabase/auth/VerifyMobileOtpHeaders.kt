/*
 * Header lambda that applies only apiKey to the wrapped request, never calling authorize, unlike
 * UpdateUserHeaders.
 */
package io.github.obletro.supabase.auth

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HeadersBuilder

internal class VerifyMobileOtpHeaders(private val request: HttpRequestBuilder) :
    (HeadersBuilder) -> Unit {

    override fun invoke(headers: HeadersBuilder) {
        request.apiKey()
    }
}
