/*
 * Acts on one object of a bucket by its path: fetching its bytes, saving them to a local file,
 * copying or moving within the same bucket, removing it and getting a temporary link. Each method
 * builds a cold Flow, so nothing is sent until it is collected, and server errors come out as
 * SupabaseStorageException.
 */
package io.github.obletro.supabase.storage.references

import io.github.obletro.supabase.storage.SupabaseStorageSuccess
import io.github.obletro.supabase.storage.client
import io.github.obletro.supabase.storage.request
import io.github.obletro.supabase.storage.storageURL
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A file in a bucket; the paths that copy and move take are from the bucket's top. */
class FileReference(
    private val bucketName: String,
    folderName: String,
    name: String
) {
    /**
     * Folder "" with name "a.txt" gives "a.txt", and folder "docs" gives "docs/a.txt".
     */
    private val path = if (folderName.isEmpty()) name else "$folderName/$name"

    suspend fun download(): Flow<ByteArray> = flow {
        emit(client.request<ByteArray>((storageURL() + "/object/$bucketName/$path").encodeURLPath(), HttpMethod.Get))
    }

    suspend fun saveTo(destination: String): Flow<Unit> = flow {
        download().collect(FileReferenceSaveToCollector(this, destination))
    }

    /**
     * copyFromHere("copies/a.txt") on docs/a.txt sends sourceKey "docs/a.txt" and destinationKey
     * "copies/a.txt"; the ToHere forms swap the two roles.
     */
    suspend fun copyFromHere(destination: String) = transfer("copy", path, destination, FileReferenceCopyFromHereHeaders)

    suspend fun copyToHere(source: String) = transfer("copy", source, path, FileReferenceCopyToHereHeaders)

    suspend fun moveFromHere(destination: String) = transfer("move", path, destination, FileReferenceMoveFromHereHeaders)

    suspend fun moveToHere(source: String) = transfer("move", source, path, FileReferenceMoveToHereHeaders)

    private fun transfer(
        action: String,
        source: String,
        destination: String,
        headers: (HeadersBuilder) -> Unit
    ): Flow<SupabaseStorageSuccess> = flow {
        client.request<HttpResponse>(
            storageURL() + "/object/$action",
            HttpMethod.Post,
            mapOf("bucketId" to bucketName, "sourceKey" to source, "destinationKey" to destination),
            headers
        )
        // The response body is dropped; reaching here means request saw a success status.
        emit(SupabaseStorageSuccess)
    }

    suspend fun remove(): Flow<SupabaseStorageSuccess> = flow {
        client.request<HttpResponse>(
            (storageURL() + "/object/$bucketName").encodeURLPath(),
            HttpMethod.Delete,
            mapOf("prefixes" to listOf(path)),
            FileReferenceRemoveHeaders
        )
        emit(SupabaseStorageSuccess)
    }

    /** A full URL whose plain GET gives the file for the next expiresIn seconds. */
    suspend fun createSignedURL(expiresIn: Int): Flow<String> = flow {
        val data = client.request<Map<String, Any?>>(
            (storageURL() + "/object/sign/$bucketName/$path").encodeURLPath(),
            HttpMethod.Post,
            mapOf("expiresIn" to expiresIn),
            FileReferenceCreateSignedURLHeaders
        )
        // The signedURL answer is joined onto storageURL, so it is taken as relative to
        // storage/v1.
        emit(storageURL() + data["signedURL"])
    }
}
