package io.github.obletro.supabase.database.request

import io.github.obletro.supabase.database.RowSnapshot
import io.github.obletro.supabase.database.TableSnapshot
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.flow.FlowCollector

/**
 * Internal [FlowCollector] that deserialises each HTTP response into a [TableSnapshot]
 * and forwards it to the downstream [flow].
 *
 * Each [emit] call parses the response body as a `List<Map<String, Any?>>`,
 * wraps every map in a [RowSnapshot],
 * and combines them into a [TableSnapshot] which is then emitted downstream.
 *
 * @param flow The downstream collector that receives the [TableSnapshot] values.
 */
internal class TableSnapshotCollector(
    private val flow: FlowCollector<TableSnapshot>,
) : FlowCollector<HttpResponse> {
    override suspend fun emit(value: HttpResponse) {
        flow.emit(
            TableSnapshot(value.body<List<Map<String, Any?>>>().map { RowSnapshot(it) }),
        )
    }
}
