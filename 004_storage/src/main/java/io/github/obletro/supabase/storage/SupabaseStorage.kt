package io.github.obletro.supabase.storage

import io.github.obletro.supabase.storage.references.BucketReference
import io.github.obletro.supabase.storage.snapshots.BucketSnapshot
import io.ktor.client.call.body
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpMethod
import java.time.LocalDateTime

class SupabaseStorage {

    suspend fun bucketList(): List<BucketSnapshot>{
        val response = client.request("${storageURL()}/bucket", HttpMethod.Get, EmptyContent)
        return response.body<List<Map<String, Any?>>>().map { map ->
            BucketSnapshot(
                name = map["name"] as String,
                owner = (map["owner"] as String).let { o -> if(o.isEmpty()) null else o },
                public = map["public"] as Boolean,
                createdAt = LocalDateTime.parse(map["created_at"] as String),
                updatedAt = LocalDateTime.parse(map["updated_at"] as String)
            )
        }
    }

    fun bucket(name:String): BucketReference{
        return BucketReference(name = name)
    }

    companion object{
        val instance: SupabaseStorage get() = SupabaseStorage()
    }
}
