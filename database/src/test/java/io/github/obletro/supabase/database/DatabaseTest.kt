/*
 * Checks the database module against a stub server started once for the class. Inserts and upserts
 * must answer the stored rows, and filters must render in the server's query syntax. listen must
 * deliver the expected changes for a table, a filtered table, a schema or everything. Listening
 * tests wait for the stub to report the join, make changes, then collect arrivals until one named
 * last appears.
 */
package io.github.obletro.supabase.database

import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.joined
import stubs.startStub
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DatabaseTest {

    /**
     * Gson decodes JSON numbers as Double, so ids compare as 1.0 rather than 1.
     */
    private fun rows(snapshot: TableSnapshot) = snapshot.rows.map { it.get("id") to it.get("name") }

    @Test
    fun `inserts rows and answers the stored ones`() = runBlocking<Unit> {
        val table = TableReference("fruits")
        // The answer lists the inserted rows in the order they were sent.
        val first = table.insert(arrayOf(mapOf("id" to 1, "name" to "apple"), mapOf("id" to 2, "name" to "pear"))).single()
        assertEquals(listOf(1.0 to "apple", 2.0 to "pear"), rows(first))
        assertEquals(listOf(3.0 to "plum"), rows(table.insert(arrayOf(mapOf("id" to 3, "name" to "plum"))).single()))
        val taken = assertFailsWith<SupabaseDatabaseException> { table.insert(arrayOf(mapOf("id" to 2))).single() }
        // The stub's error message reaches the exception unchanged.
        assertEquals("duplicate key value violates unique constraint", taken.message)
    }

    @Test
    fun `upserts merge on the id and add new rows, in the schema named`() = runBlocking<Unit> {
        // Rows go to the shop schema through the profile headers.
        val table = TableReference("fruits", Schema("shop"))
        table.insert(arrayOf(mapOf("id" to 1, "name" to "apple", "price" to 3))).single()
        val merged = table.upsert(arrayOf(mapOf("id" to 1, "name" to "green apple"), mapOf("id" to 9, "name" to "fig"))).single()
        assertEquals(listOf(1.0 to "green apple", 9.0 to "fig"), rows(merged))
        // price survives the upsert that left it out, so rows are merged, not replaced.
        assertEquals(3.0, merged.rows[0].get("price"))
    }

    @Test
    fun `filters give the server's query syntax`() {
        // Closed on the left and Open on the right render as [1,5).
        val range = Range(1, 5, Interval.Closed, Interval.Open)
        assertEquals("name=eq.John", Filter.EqualTo("name", "John").asQueryString())
        assertEquals("name=ilike.*jo*", Filter.MatchesPattern.CaseInsensitive("name", "*jo*").asQueryString())
        assertEquals("age=not.gt.3", Filter.Not(Filter.GreaterThan("age", 3)).asQueryString())
        // Or lists its children in parentheses, each as column.operator.value.
        assertEquals("or=(a.eq.1,b.lt.2)", Filter.Or(listOf(Filter.EqualTo("a", 1), Filter.LessThan("b", 2))).asQueryString())
        // In joins its values with a comma and a space.
        assertEquals("id=in.(1, 2)", Filter.In("id", listOf(1, 2)).asQueryString())
        assertEquals("tags=cs.{a}", Filter.Contains("tags", listOf("a")).asQueryString())
        assertEquals("tags=cd.{a}", Filter.ContainedBy("tags", listOf("a")).asQueryString())
        assertEquals("days=sr.[1,5)", Filter.RangeLessThan("days", range).asQueryString())
        assertEquals("text=plfts(english).cat", Filter.TextSearch("text", "cat", TextConfig.Plain("english")).asQueryString())
        assertEquals("text=wfts.cat", Filter.TextSearch("text", "cat", TextConfig.Website()).asQueryString())
    }

    /** Runs listen until the topic is joined, then block, and gives back the kinds and names that arrived. */
    private fun listening(topic: String, listen: suspend ((ListenSnapshot) -> Unit) -> Unit, block: suspend () -> Unit): List<Pair<Event, Any?>> =
        runBlocking {
            // Unlimited capacity means the non-suspending trySend in the callback never fails for
            // lack of room.
            val arrived = Channel<ListenSnapshot>(Channel.UNLIMITED)
            // On Dispatchers.IO the socket loop runs apart from the runBlocking thread that polls
            // and makes changes.
            val job = launch(Dispatchers.IO) { listen { arrived.trySend(it) } }
            // Changes start only after the stub reports the join, so they happen while the
            // listener is subscribed.
            withTimeout(10_000) { while (!joined(topic)) delay(20) }
            block()
            // The last change made is the last one expected, and they arrive in order.
            val got = mutableListOf<Pair<Event, Any?>>()
            withTimeout(10_000) {
                // Stops at the first name last; if it never comes, the timeout fails the test.
                while (got.lastOrNull()?.second != "last") arrived.receive().let { got += it.event to it.row.get("name") }
            }
            // listen loops until cancelled, so the job must be stopped here.
            job.cancel()
            got
        }

    @Test
    fun `listens to every change of a table, or to chosen kinds`() {
        val table = TableReference("birds")
        val all = listening("realtime:public:birds", { table.listen(it) }) {
            table.insert(arrayOf(mapOf("id" to 1, "name" to "owl"))).single()
            // Row 1 already exists, so this upsert arrives as an UPDATE.
            table.upsert(arrayOf(mapOf("id" to 1, "name" to "last"))).single()
        }
        assertEquals(listOf(Event.INSERT to "owl", Event.UPDATE to "last"), all)
        val other = TableReference("birds")
        val inserts = listening("realtime:public:birds", { other.on(Event.INSERT).listen(it) }) {
            // Row 1 is still there from above, so this is an UPDATE and on(INSERT) drops it.
            other.upsert(arrayOf(mapOf("id" to 1, "name" to "hawk"))).single()
            other.insert(arrayOf(mapOf("id" to 2, "name" to "last"))).single()
        }
        assertEquals(listOf(Event.INSERT to "last"), inserts)
    }

    @Test
    fun `listens to the rows that equal a value`() {
        val cats = listening("realtime:public:cats:kind=eq.tabby", { TableReference("cats").equalTo("kind", "tabby").listen(it) }) {
            // The topic holds kind=eq.tabby, so the black cat never arrives.
            TableReference("cats").insert(arrayOf(mapOf("id" to 1, "name" to "tom", "kind" to "black"))).single()
            TableReference("cats").insert(arrayOf(mapOf("id" to 2, "name" to "last", "kind" to "tabby"))).single()
        }
        assertEquals(listOf(Event.INSERT to "last"), cats)
        val updates = listening("realtime:public:cats:id=eq.3", { TableReference("cats").equalTo("id", 3).on(Event.UPDATE).listen(it) }) {
            // Its INSERT is dropped because only UPDATE was asked for.
            TableReference("cats").insert(arrayOf(mapOf("id" to 3, "name" to "kit"))).single()
            TableReference("cats").upsert(arrayOf(mapOf("id" to 3, "name" to "last"))).single()
        }
        assertEquals(listOf(Event.UPDATE to "last"), updates)
    }

    @Test
    fun `listens to a whole schema, or to everything`() {
        val zoo = listening("realtime:zoo", { LQuery(Schema("zoo"), mutableListOf()).listen(it) }) {
            // This lion lands in public, not zoo, so it stays out.
            TableReference("lions").insert(arrayOf(mapOf("id" to 1, "name" to "public lion"))).single()
            TableReference("lions", Schema("zoo")).insert(arrayOf(mapOf("id" to 1, "name" to "last"))).single()
        }
        assertEquals(listOf(Event.INSERT to "last"), zoo)
        // The topic realtime:* catches the sea schema's insert too.
        val everything = listening("realtime:*", { LQuery(mutableListOf(Event.INSERT)).listen(it) }) {
            TableReference("seals", Schema("sea")).insert(arrayOf(mapOf("id" to 1, "name" to "last"))).single()
        }
        assertEquals(listOf(Event.INSERT to "last"), everything)
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // Same set-up as the auth tests: the key first, since the stub starts with it, then
            // API pointing at the stub.
            API_KEY = "test-key"
            API = "http://localhost:${startStub(API_KEY)}"
        }
    }
}
