/*
 * Runs a storage list request for one folder of a bucket: sort and offset are held in mutable
 * fields and sent with the page size as the JSON body of a POST to object/list.
 */
package io.github.obletro.supabase.storage.query

import io.github.obletro.supabase.storage.Sort
import io.github.obletro.supabase.storage.applicationJson
import io.github.obletro.supabase.storage.client
import io.github.obletro.supabase.storage.request
import io.github.obletro.supabase.storage.snapshots.FileSnapshot
import io.github.obletro.supabase.storage.storageURL
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** @suppress */
open class LimitableQuery(
    internal val bucketName: String,
    internal val folderName: String,
    internal var sort: Sort?
) {
    internal var offset = 0

    /** Lists at most value files of the folder, sorted and offset as set: a FileSnapshot for each. */
    suspend fun limit(value: Int): Flow<List<FileSnapshot>> = flow {
        // The flow body runs only when collected, so offset and sort are read then, not when limit
        // is called.
        val body = mutableMapOf<String, Any?>("prefix" to folderName, "limit" to value, "offset" to offset)
        // With no sort, sortBy is left out of the body.
        sort?.let { body["sortBy"] = mapOf("column" to "${it.sortable}", "order" to "${it.sortBy}") }
        val files = client.request<List<Map<String, Any?>>>(
            "${storageURL()}/object/list/$bucketName",
            HttpMethod.Post,
            body,
            applicationJson
        )
        emit(files.map { FileSnapshot(it) })
    }
}
