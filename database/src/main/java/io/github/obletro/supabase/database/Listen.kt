/*
 * Builds the websocket URL from API and sends one join message per topic. It then reads frames
 * until the socket closes or the coroutine is cancelled, turning each matching change into a
 * ListenSnapshot of its row and kind.
 */
package io.github.obletro.supabase.database

import com.google.gson.Gson
import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.appendPathSegments
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

/**
 * Opens the server's realtime socket, joins each topic, and calls onSuccess for each row change on
 * them whose kind is in events (any kind when events is empty). Goes on until cancelled.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun listen(topics: Array<String>, events: List<Event>, onSuccess: (ListenSnapshot) -> Unit) {
    val gson = Gson()
    val url = URLBuilder(API).apply {
        protocol = if (protocol == URLProtocol.HTTPS) URLProtocol.WSS else URLProtocol.WS
        appendPathSegments("realtime", "v1", "websocket")
        parameters.append("apikey", API_KEY)
        parameters.append("vsn", "1.0.0")
    }.buildString()
    client.webSocket(url) {
        topics.forEachIndexed { index, topic ->
            val join = mapOf("topic" to topic, "event" to "phx_join", "payload" to emptyMap<String, Any?>(), "ref" to "${index + 1}")
            send(Frame.Text(gson.toJson(join)))
        }
        for (frame in incoming) {
            val message = gson.fromJson((frame as? Frame.Text ?: continue).readText(), Map::class.java) as Map<String, Any?>
            // Messages whose event is not exactly one of the three names are skipped.
            val event = Event.entries.find { it.name == message["event"] } ?: continue
            if (message["topic"] !in topics || (events.isNotEmpty() && event !in events)) continue
            val payload = message["payload"] as Map<String, Any?>
            // A DELETE carries its row under old_record, the others under record; a missing one
            // fails the cast.
            val row = payload[if (event == Event.DELETE) "old_record" else "record"] as Map<String, Any?>
            onSuccess(ListenSnapshot(RowSnapshot(row), event))
        }
    }
}
