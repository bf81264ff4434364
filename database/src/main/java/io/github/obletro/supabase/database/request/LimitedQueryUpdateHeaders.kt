/*
 * Handed to request as the headers argument by update, so the JSON content type is appended after
 * request's own headers.
 */
package io.github.obletro.supabase.database.request

import io.github.obletro.supabase.database.applicationJson
import io.ktor.http.HeadersBuilder

/** Headers builder for UPDATE — always `application/json`. */
internal object LimitedQueryUpdateHeaders : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) = applicationJson(headers)
}
