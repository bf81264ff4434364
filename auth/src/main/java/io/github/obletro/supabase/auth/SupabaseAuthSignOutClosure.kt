/*
 * Signs the current user out by posting to the auth logout endpoint, then clears the client's
 * stored authorization and emits one success value to the collector.
 */
package io.github.obletro.supabase.auth

import io.github.obletro.supabase.Supabase
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector

internal class SupabaseAuthSignOutClosure : suspend (FlowCollector<SupabaseAuthSuccess>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SupabaseAuthSuccess>) {
        val url = authURL() + "/logout"

        client.post {
            url(url)
            contentType(ContentType.Application.Json)
            headers(SupabaseAuthSignOutHeaders(this@post))
        }

        // This runs only after the post returns, so if the request throws, the stored auth stays
        // and nothing is emitted.
        Supabase.clearAuth()
        collector.emit(SupabaseAuthSuccess)
    }
}
