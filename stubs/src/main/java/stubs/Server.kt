// A stand-in for the back-end server that the library talks to, which can't be had here: a small
// ktor server with its state in memory and stored files in a folder. It is not the real server.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files

internal val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

/** Settings: port, key and storage folder, from the arguments in that order or STUB_PORT, STUB_KEY, STUB_FOLDER. */
fun main(args: Array<String>) {
    fun setting(index: Int, name: String) = args.getOrNull(index) ?: System.getenv(name)
    val folder = setting(2, "STUB_FOLDER")?.let { File(it) } ?: Files.createTempDirectory("stub").toFile()
    val port = setting(0, "STUB_PORT")?.toInt() ?: 54321
    embeddedServer(CIO, port) { module(setting(1, "STUB_KEY") ?: "stub-key", folder) }.start(wait = true)
}

/** Starts the stand-in in this process on a free port and gives the port back. */
fun startStub(key: String, folder: File = Files.createTempDirectory("stub").toFile()): Int {
    val server = embeddedServer(CIO, 0) { module(key, folder) }.start()
    return runBlocking { server.engine.resolvedConnectors().first().port }
}

internal fun Application.module(key: String, folder: File) {
    install(WebSockets)
    intercept(ApplicationCallPipeline.Plugins) {
        val given = call.request.headers["apikey"] ?: call.request.queryParameters["apikey"]
        // A signed URL gives its file without the key.
        val signed = call.request.httpMethod == HttpMethod.Get && call.request.path().startsWith("/storage/v1/object/sign/")
        if (given != key && !signed) {
            call.fail(HttpStatusCode.Unauthorized, "Invalid API key")
            finish()
        }
    }
    routing {
        auth()
        database()
        storage(folder)
    }
}

internal suspend fun ApplicationCall.json(): Map<String, Any?> =
    gson.fromJson<Map<String, Any?>>(receiveText().ifEmpty { "{}" }, Map::class.java)

internal suspend fun ApplicationCall.answer(value: Any?, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(gson.toJson(value), ContentType.Application.Json, status)

internal suspend fun ApplicationCall.fail(status: HttpStatusCode, message: String) =
    answer(mapOf("message" to message, "error" to message), status)
