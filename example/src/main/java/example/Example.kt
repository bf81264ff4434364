/*
 * Walks once through the library against a server: sets the global base URL and key, signs up a
 * new user, inserts and then upserts one notes row, creates a private bucket and prints the bucket
 * list.
 */
package example

import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import io.github.obletro.supabase.Supabase
import io.github.obletro.supabase.auth.auth
import io.github.obletro.supabase.database.TableReference
import io.github.obletro.supabase.storage.storage
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking

/** Uses the library as a user would. Arguments: the base URL and the API key, or API_URL and API_KEY. */
fun main(args: Array<String>) = runBlocking {
    // Set before any request, since the storage client reads API and API_KEY each time it builds
    // one.
    API = args.getOrNull(0) ?: System.getenv("API_URL") ?: "http://localhost:54321"
    API_KEY = args.getOrNull(1) ?: System.getenv("API_KEY") ?: "stub-key"
    // The stamp keeps the email, row id and bucket name new on each run.
    val stamp = System.currentTimeMillis()

    val (session, user) = Supabase.auth().signUpWithEmail("user$stamp@example.test", "secret").single()
    println("signed up: user ${user.id}, session token ${session?.accessToken}")

    val notes = TableReference("notes")
    println("inserted: " + notes.insert(arrayOf(mapOf("id" to "note-$stamp", "text" to "first"))).single())
    println("upserted: " + notes.upsert(arrayOf(mapOf("id" to "note-$stamp", "text" to "changed"))).single())

    Supabase.storage().bucket("example-$stamp").create(public = false).single()
    println("buckets: " + Supabase.storage().bucketList().joinToString { "${it.name} (public: ${it.public})" })
}
