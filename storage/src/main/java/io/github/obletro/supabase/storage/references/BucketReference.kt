/*
 * Wraps the storage REST endpoints for a single bucket, each as a cold Flow that sends one request
 * through the shared client only when collected and then emits one value. Reads and deletes turn
 * the decoded response map into a BucketSnapshot, while updates, creation and emptying ignore the
 * response body and emit the success marker. The bucket name is used both as the URL path segment
 * and as the id and name fields in request bodies.
 */
package io.github.obletro.supabase.storage.references

import io.github.obletro.supabase.storage.SupabaseStorageSuccess
import io.github.obletro.supabase.storage.client
import io.github.obletro.supabase.storage.request
import io.github.obletro.supabase.storage.snapshots.BucketSnapshot
import io.github.obletro.supabase.storage.storageURL
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class BucketReference(private val name: String) :
    FolderReference(name, "") {


    suspend fun get(): Flow<BucketSnapshot> = flow {
        val data = client.request<Map<String, Any?>>(
            (storageURL() + "/bucket/" + name).encodeURLPath(),
            HttpMethod.Get
        )
        emit(BucketSnapshot(data))
    }

    /**
     * Sends the full id, name and public fields in a PUT; makePrivate differs only in the flag
     * value and header object.
     */
    suspend fun makePublic(): Flow<SupabaseStorageSuccess> = flow {
        client.request<HttpResponse>(
            (storageURL() + "/bucket/" + name).encodeURLPath(),
            HttpMethod.Put,
            mapOf(
                "id" to name,
                "name" to name,
                "public" to true
            ),
            BucketReferenceMakePublicHeaders
        )
        emit(SupabaseStorageSuccess)
    }

    suspend fun makePrivate(): Flow<SupabaseStorageSuccess> = flow {
        client.request<HttpResponse>(
            (storageURL() + "/bucket/" + name).encodeURLPath(),
            HttpMethod.Put,
            mapOf(
                "id" to name,
                "name" to name,
                "public" to false
            ),
            BucketReferenceMakePrivateHeaders
        )
        emit(SupabaseStorageSuccess)
    }

    /**
     * Posts to the bucket collection URL, so the name travels only in the body and this URL is not
     * path-encoded.
     */
    suspend fun create(public: Boolean): Flow<SupabaseStorageSuccess> = flow {
        client.request<HttpResponse>(
            storageURL() + "/bucket",
            HttpMethod.Post,
            mapOf(
                "id" to name,
                "name" to name,
                "public" to public
            ),
            BucketReferenceCreateHeaders
        )
        emit(SupabaseStorageSuccess)
    }

    /**
     * Issues a POST to the bucket's empty sub-path.
     */
    suspend fun empty(): Flow<SupabaseStorageSuccess> = flow {
        client.request<HttpResponse>(
            (storageURL() + "/bucket/" + name + "/empty").encodeURLPath(),
            HttpMethod.Post
        )
        emit(SupabaseStorageSuccess)
    }

    /**
     * Emits a snapshot built from the DELETE response map.
     */
    suspend fun delete(): Flow<BucketSnapshot> = flow {
        val data = client.request<Map<String, Any?>>(
            (storageURL() + "/bucket/" + name).encodeURLPath(),
            HttpMethod.Delete
        )
        emit(BucketSnapshot(data))
    }
}
