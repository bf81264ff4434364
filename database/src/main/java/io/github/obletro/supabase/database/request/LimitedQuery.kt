/*
 * Runs one table or function request per method, each as a cold flow. The flow builds a URL from
 * the query's selections, filters, orders and limit, sends it through the shared request function
 * with the query's schema, range and count, and emits the result. Reads, deletes, updates, inserts
 * and upserts parse the answered rows into a TableSnapshot, while call emits the raw response. The
 * var fields are read only when a flow is collected, so changes made before collection take
 * effect.
 */
package io.github.obletro.supabase.database.request

import io.github.obletro.supabase.database.Count
import io.github.obletro.supabase.database.Filter
import io.github.obletro.supabase.database.Modifier.Order
import io.github.obletro.supabase.database.appendQueryString
import io.github.obletro.supabase.database.asQueryStringFilter
import io.github.obletro.supabase.database.asQueryStringOrder
import io.github.obletro.supabase.database.asQueryStringSelect
import io.github.obletro.supabase.database.client
import io.github.obletro.supabase.database.databaseURL
import io.github.obletro.supabase.database.limitToString
import io.github.obletro.supabase.database.request
import io.github.obletro.supabase.database.RowSnapshot
import io.github.obletro.supabase.database.TableReference
import io.github.obletro.supabase.database.TableSnapshot
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * range becomes the Range header and count the Prefer count. An empty selections list makes get
 * and call send HEAD, and makes each row-reading method skip the body.
 */
open class LimitedQuery internal constructor(
    internal val schema: String,
    internal val name: String,
    internal var selections: List<String>,
    internal var range: Pair<Int, Int>?,
    internal var count: Count?,
    internal val filters: List<Filter>,
    internal val orders: List<Order>,
    internal var limit: Int?
) {

    /** Every column of the referenced table, with no range, count, order or limit. */
    internal constructor(table: TableReference) :
        this(table.schema.name, table.table, listOf("*"), null, null, table.filters, emptyList(), null)

    /**
     * Posts to a function under /rpc; e.g. name sum, selections [*] and limit 5 give
     * .../rest/v1/rpc/sum?select=*&limit=5, and a null data sends an empty body.
     */
    internal open fun call(data: Map<String, Any?>? = null): Flow<HttpResponse> = flow {
        val url = "${databaseURL()}/rpc/${name}?${
            appendQueryString(
                asQueryStringSelect(selections),
                asQueryStringFilter(filters),
                asQueryStringOrder(orders),
                limitToString(limit)
            )
        }"
        val method = if (selections.isEmpty()) HttpMethod.Head else HttpMethod.Post
        val response = client.request(
            url = url,
            schema = schema,
            method = method,
            range = range,
            count = count,
            body = data ?: EmptyContent,
            headers = LimitedQueryCallHeaders
        )
        // Emits the response without reading its body, leaving that to the collector.
        emit(response)
    }

    internal open fun callTableSnapshot(data: Map<String, Any?>? = null): Flow<TableSnapshot> = flow {
        // this is the outer collector, handed to TableSnapshotCollector to receive each response
        // from call.
        call(data).collect(TableSnapshotCollector(this))
    }

    /**
     * HTTP verb: GET (HEAD when nothing is selected)
     */
    internal open fun get(): Flow<TableSnapshot> = flow {
        // E.g. name fruits, selections [*] and one EqualTo(id, 1) give
        // .../rest/v1/fruits?select=*&id=eq.1.
        val url = "${databaseURL()}/$name?${
            appendQueryString(
                asQueryStringSelect(selections),
                asQueryStringFilter(filters),
                asQueryStringOrder(orders),
                limitToString(limit)
            )
        }"
        val method = if (selections.isEmpty()) HttpMethod.Head else HttpMethod.Get
        val response = client.request(
            url = url,
            schema = schema,
            method = method,
            range = range,
            count = count
        )
        // A HEAD answer has no body, so rows are read only when something was selected; the body
        // must then be a JSON array of objects.
        val rowSnapshots = if (selections.isEmpty()) emptyList() else
            response.body<List<Map<String, Any?>>>().map { RowSnapshot(it) }
        emit(TableSnapshot(rowSnapshots))
    }

    /**
     * HTTP verb: DELETE
     */
    internal open fun delete(): Flow<TableSnapshot> = flow {
        // Filters, order and limit go in the URL exactly as in get.
        val url = "${databaseURL()}/$name?${
            appendQueryString(
                asQueryStringSelect(selections),
                asQueryStringFilter(filters),
                asQueryStringOrder(orders),
                limitToString(limit)
            )
        }"
        // Always DELETE, even with nothing selected; the answer then goes unread and the snapshot
        // is empty.
        val response = client.request(
            url = url,
            schema = schema,
            method = HttpMethod.Delete,
            range = range,
            count = count
        )
        val rowSnapshots = if (selections.isEmpty()) emptyList() else
            response.body<List<Map<String, Any?>>>().map { RowSnapshot(it) }
        emit(TableSnapshot(rowSnapshots))
    }

    /**
     * HTTP verb: PATCH
     */
    internal open fun update(column: String, value: Any?): Flow<TableSnapshot> =
        update(mapOf(column to value))

    /**
     * HTTP verb: PATCH
     */
    internal open fun update(data: Map<String, Any?>): Flow<TableSnapshot> = flow {
        // Same URL as get, filters included; data goes as the JSON body.
        val url = "${databaseURL()}/$name?${
            appendQueryString(
                asQueryStringSelect(selections),
                asQueryStringFilter(filters),
                asQueryStringOrder(orders),
                limitToString(limit)
            )
        }"
        val response =
            client.request(
                url = url,
                schema = schema,
                method = HttpMethod.Patch,
                range = range,
                count = count,
                body = data,
                headers = LimitedQueryUpdateHeaders
            )
        // Rows are read only when something was selected, as in get.
        val rowSnapshots = if (selections.isEmpty()) emptyList() else
            response.body<List<Map<String, Any?>>>().map { RowSnapshot(it) }
        emit(TableSnapshot(rowSnapshots))
    }

    /**
     * HTTP verb: POST
     */
    internal open fun insert(column: String, value: Any?): Flow<TableSnapshot> =
        insert(mapOf(column to value))

    /**
     * HTTP verb: POST
     */
    internal open fun insert(vararg data: Map<String, Any?>): Flow<TableSnapshot> = flow {
        // Unlike the other methods, insert and upsert leave filters out of the URL.
        val url = "${databaseURL()}/$name?${
            appendQueryString(
                asQueryStringSelect(selections),
                asQueryStringOrder(orders),
                limitToString(limit)
            )
        }"
        // An empty vararg sends an empty JSON object instead of an empty array; otherwise the maps
        // go as a JSON array.
        val response = client.request(
            url = url,
            schema = schema,
            method = HttpMethod.Post,
            range = range,
            count = count,
            body = if (data.isEmpty()) emptyMap<String, Any?>() else data,
            headers = LimitedQueryInsertHeaders
        )
        val rowSnapshots = if (selections.isEmpty()) emptyList() else
            response.body<List<Map<String, Any?>>>().map { RowSnapshot(it) }
        emit(TableSnapshot(rowSnapshots))
    }

    /**
     * HTTP verb: POST
     */
    internal open fun upsert(column: String, value: Any?): Flow<TableSnapshot> =
        upsert(mapOf(column to value))

    /**
     * HTTP verb: POST
     */
    internal open fun upsert(vararg data: Map<String, Any?>): Flow<TableSnapshot> = flow {
        // Builds the same URL as insert.
        val url = "${databaseURL()}/$name?${
            appendQueryString(
                asQueryStringSelect(selections),
                asQueryStringOrder(orders),
                limitToString(limit)
            )
        }"
        // merge adds resolution=merge-duplicates to Prefer; with the header object, that is all
        // that sets this apart from insert.
        val response = client.request(
            url = url,
            schema = schema,
            method = HttpMethod.Post,
            range = range,
            count = count,
            body = if (data.isEmpty()) emptyMap<String, Any?>() else data,
            merge = true,
            headers = LimitedQueryUpsertHeaders
        )
        val rowSnapshots = if (selections.isEmpty()) emptyList() else
            response.body<List<Map<String, Any?>>>().map { RowSnapshot(it) }
        emit(TableSnapshot(rowSnapshots))
    }

}
