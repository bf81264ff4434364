// Stand-in for file storage: each bucket is a folder under the storage folder, its details in memory.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private val buckets = ConcurrentHashMap<String, MutableMap<String, Any?>>()
private class Signature(val bucket: String, val path: String, val expires: Instant)
private val signatures = ConcurrentHashMap<String, Signature>()

private fun time(instant: Instant) = OffsetDateTime.ofInstant(instant, ZoneOffset.UTC).toString()

private fun ApplicationCall.path() = parameters.getAll("path")!!.joinToString("/")

private fun describe(file: File): Map<String, Any?> {
    val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
    fun time(fileTime: FileTime) = time(fileTime.toInstant())
    return mapOf(
        "name" to file.name, "id" to UUID.nameUUIDFromBytes(file.path.toByteArray()).toString(),
        "created_at" to time(attributes.creationTime()), "updated_at" to time(attributes.lastModifiedTime()),
        "last_accessed_at" to time(attributes.lastAccessTime()),
        "metadata" to mapOf("size" to file.length(), "mimetype" to (Files.probeContentType(file.toPath()) ?: "application/octet-stream"))
    )
}

internal fun Route.storage(root: File) = route("/storage/v1") {
    suspend fun ApplicationCall.bucket(id: String) = buckets[id] ?: null.also { fail(HttpStatusCode.NotFound, "Bucket not found") }
    suspend fun ApplicationCall.file(bucket: String, path: String) =
        File(root, "$bucket/$path").takeIf { it.isFile } ?: null.also { fail(HttpStatusCode.NotFound, "Object not found") }

    get("/bucket") { call.answer(buckets.values.toList()) }
    post("/bucket") {
        val body = call.json()
        val id = body["id"] as String
        val now = time(Instant.now())
        val bucket = mutableMapOf<String, Any?>("id" to id, "name" to (body["name"] ?: id), "owner" to null,
            "public" to (body["public"] == true), "created_at" to now, "updated_at" to now)
        if (buckets.putIfAbsent(id, bucket) != null) return@post call.fail(HttpStatusCode.BadRequest, "The resource already exists")
        File(root, id).mkdirs()
        call.answer(mapOf("name" to id))
    }
    get("/bucket/{id}") { call.bucket(call.parameters["id"]!!)?.let { call.answer(it) } }
    put("/bucket/{id}") {
        val bucket = call.bucket(call.parameters["id"]!!) ?: return@put
        // Only public is read from the body; the real update also takes settings such as a file
        // size limit and allowed MIME types.
        bucket["public"] = call.json()["public"] == true
        bucket["updated_at"] = time(Instant.now())
        call.answer(mapOf("message" to "Successfully updated"))
    }
    delete("/bucket/{id}") {
        val bucket = call.bucket(call.parameters["id"]!!) ?: return@delete
        val folder = File(root, bucket["id"] as String)
        if (!folder.list().isNullOrEmpty()) return@delete call.fail(HttpStatusCode.BadRequest, "The bucket you tried to delete is not empty")
        folder.delete()
        buckets.remove(bucket["id"])
        call.answer(bucket)
    }
    post("/bucket/{id}/empty") {
        val bucket = call.bucket(call.parameters["id"]!!) ?: return@post
        File(root, bucket["id"] as String).listFiles()?.forEach { it.deleteRecursively() }
        call.answer(mapOf("message" to "Successfully emptied"))
    }
    post("/object/list/{bucket}") {
        val bucket = call.bucket(call.parameters["bucket"]!!) ?: return@post
        val body = call.json()
        // Only plain files are listed; the real storage API also returns each subfolder as an
        // entry with a null id.
        val files = File(root, "${bucket["id"]}/${body["prefix"] ?: ""}").listFiles().orEmpty().filter { it.isFile }.map(::describe)
        val sortBy = body["sortBy"] as Map<*, *>? ?: emptyMap<String, Any?>()
        val sorted = files.sortedBy { it[sortBy["column"] ?: "name"].toString() }
        val ordered = if (sortBy["order"] == "desc") sorted.reversed() else sorted
        call.answer(ordered.drop((body["offset"] as Number? ?: 0).toInt()).take((body["limit"] as Number? ?: 100).toInt()))
    }
    for (action in listOf("copy", "move")) post("/object/$action") {
        val body = call.json()
        val source = call.file(body["bucketId"] as String, body["sourceKey"] as String) ?: return@post
        val destination = File(root, "${body["bucketId"]}/${body["destinationKey"]}")
        if (destination.exists()) return@post call.fail(HttpStatusCode.BadRequest, "The resource already exists")
        source.copyTo(destination)
        if (action == "move") source.delete()
        call.answer(mapOf("message" to "Successfully ${action}d"))
    }
    delete("/object/{bucket}") {
        val bucket = call.bucket(call.parameters["bucket"]!!) ?: return@delete
        val removed = (call.json()["prefixes"] as List<*>).map { File(root, "${bucket["id"]}/$it") }.filter { it.isFile }
        call.answer(removed.map { describe(it).also { _ -> it.delete() } })
    }
    post("/object/sign/{bucket}/{path...}") {
        val bucket = call.parameters["bucket"]!!
        call.file(bucket, call.path()) ?: return@post
        val token = UUID.randomUUID().toString()
        val seconds = (call.json()["expiresIn"] as Number).toLong()
        // The token is a random UUID kept in memory, where the real service signs a JWT into the
        // URL.
        signatures[token] = Signature(bucket, call.path(), Instant.now().plusSeconds(seconds))
        call.answer(mapOf("signedURL" to "/object/sign/$bucket/${call.path()}?token=$token"))
    }
    get("/object/sign/{bucket}/{path...}") {
        val signature = signatures[call.request.queryParameters["token"]]
        if (signature == null || signature.bucket != call.parameters["bucket"] || signature.path != call.path() ||
            signature.expires < Instant.now()) return@get call.fail(HttpStatusCode.BadRequest, "Invalid or expired signature")
        call.respondFile(call.file(signature.bucket, signature.path) ?: return@get)
    }
    get("/object/{bucket}/{path...}") {
        // Serves any bucket's file to anyone with the API key, ignoring the bucket's public flag
        // and the bearer token, with none of the real server's row-level checks.
        call.respondFile(call.file(call.parameters["bucket"]!!, call.path()) ?: return@get)
    }
}
