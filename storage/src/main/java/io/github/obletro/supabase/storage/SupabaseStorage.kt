/*
 * Lists buckets over HTTP and hands out bucket references by name, the latter without any request.
 */
package io.github.obletro.supabase.storage

import io.github.obletro.supabase.storage.references.BucketReference
import io.github.obletro.supabase.storage.snapshots.BucketSnapshot
import io.ktor.client.call.body
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpMethod

class SupabaseStorage {

    suspend fun bucketList(): List<BucketSnapshot>{
        val response = client.request("${storageURL()}/bucket", HttpMethod.Get, EmptyContent)
        // Each decoded map becomes one BucketSnapshot.
        return response.body<List<Map<String, Any?>>>().map { BucketSnapshot(it) }
    }

    fun bucket(name:String): BucketReference{
        return BucketReference(name = name)
    }

    companion object{
        /**
         * Each read builds a new instance; nothing is cached.
         */
        val instance: SupabaseStorage get() = SupabaseStorage()
    }
}
