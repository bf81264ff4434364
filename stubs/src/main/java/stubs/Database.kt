// Stand-in for the REST database and its realtime socket: rows in memory per schema and table,
// each stored row pushed to the sockets joined to a matching topic.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private val tables = ConcurrentHashMap<String, MutableList<MutableMap<String, Any?>>>()
private val sockets = CopyOnWriteArrayList<Pair<DefaultWebSocketServerSession, MutableSet<String>>>()

/** Whether a realtime socket has joined the topic. */
fun joined(topic: String) = sockets.any { topic in it.second }

/** Stores the rows (merged on id, or refused when an id is taken) and pushes each change; null when refused. */
private suspend fun store(schema: String, table: String, rows: List<Map<String, Any?>>, merge: Boolean): List<Map<String, Any?>>? {
    // Any table name is created on first write and every row is accepted as sent, unlike
    // PostgREST, which rejects tables and columns that don't exist.
    val stored = tables.getOrPut("$schema.$table") { mutableListOf() }
    val changes = synchronized(stored) {
        // Duplicates are matched only on an "id" column, where PostgREST uses the table's primary
        // key or unique constraints.
        val existing = rows.map { row -> stored.find { it["id"] != null && it["id"] == row["id"] } }
        if (!merge && existing.any { it != null }) return null
        rows.zip(existing) { row, old ->
            if (old == null) row.toMutableMap().also { stored += it }.toMap() to "INSERT"
            else old.apply { putAll(row) }.toMap() to "UPDATE"
        }
    }
    for ((row, type) in changes) push(schema, table, row, type)
    return changes.map { it.first }
}

private suspend fun push(schema: String, table: String, row: Map<String, Any?>, type: String) {
    val topics = listOf("realtime:*", "realtime:$schema", "realtime:$schema:$table") +
        row.map { (column, value) -> "realtime:$schema:$table:$column=eq.$value" }
    for ((socket, joined) in sockets) for (topic in joined.filter { it in topics }) {
        val payload = mapOf("type" to type, "schema" to schema, "table" to table, "record" to row)
        socket.send(Frame.Text(gson.toJson(mapOf("topic" to topic, "event" to type, "payload" to payload))))
    }
}

@Suppress("UNCHECKED_CAST")
internal fun Route.database() {
    post("/rest/v1/{table}") {
        val body = gson.fromJson(call.receiveText(), Any::class.java)
        val rows = (if (body is List<*>) body else listOf(body)) as List<Map<String, Any?>>
        val prefer = call.request.headers["Prefer"].orEmpty()
        val schema = call.request.headers["Content-Profile"] ?: "public"
        val stored = store(schema, call.parameters["table"]!!, rows, "resolution=merge-duplicates" in prefer)
            ?: return@post call.fail(HttpStatusCode.Conflict, "duplicate key value violates unique constraint")
        if ("return=representation" in prefer) call.answer(stored, HttpStatusCode.Created)
        else call.respond(HttpStatusCode.Created)
    }
    webSocket("/realtime/v1/websocket") {
        val socket = this to ConcurrentHashMap.newKeySet<String>()
        sockets += socket
        try {
            for (frame in incoming) {
                val message = gson.fromJson((frame as? Frame.Text ?: continue).readText(), Map::class.java)
                // phx_leave is ignored, so a topic stays joined until the socket closes.
                if (message["event"] != "phx_join") continue
                socket.second += message["topic"] as String
                val reply = mapOf("status" to "ok", "response" to emptyMap<String, Any?>())
                send(Frame.Text(gson.toJson(message + mapOf("event" to "phx_reply", "payload" to reply))))
            }
        } finally {
            sockets -= socket
        }
    }
}
