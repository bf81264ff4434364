/*
 * Stateless function object applying applicationJson to whatever HeadersBuilder it is invoked
 * with, then returning Unit.
 */
package io.github.obletro.supabase.storage.references

import io.github.obletro.supabase.storage.applicationJson
import io.ktor.http.HeadersBuilder

internal object FileReferenceRemoveHeaders : Function1<HeadersBuilder, Unit> {
    override fun invoke(headers: HeadersBuilder) {
        headers.applicationJson()
    }
}
