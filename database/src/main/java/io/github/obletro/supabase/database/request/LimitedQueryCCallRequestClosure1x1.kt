package io.github.obletro.supabase.database.request

import io.github.obletro.supabase.database.applicationJson
import io.ktor.http.HeadersBuilder

/** Headers builder for call requests — always `application/json`. */
internal object LimitedQueryCCallRequestClosure1x1 : (HeadersBuilder) -> Unit {
    override fun invoke(request: HeadersBuilder) = applicationJson(request)
}
