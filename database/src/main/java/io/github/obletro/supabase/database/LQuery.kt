/*
 * Builds a realtime topic at four levels of scope: all schemas, one schema, one table, or one
 * table with a single equality filter. The secondary constructors fill only the leading scopes,
 * and the table constructor takes the schema from the table. The events list comes from the caller
 * and is added to in place, so the caller's list changes too. listen() subscribes that list on the
 * topic from topic().
 */
package io.github.obletro.supabase.database

class LQuery(
    private val schema: Schema?,
    private val table: TableReference?,
    private val filter: Filter.EqualTo<*>?,
    private val events: MutableList<Event>
) {

    constructor(
        events: MutableList<Event>
    ) : this (
        schema = null,
        table = null,
        filter = null,
        events = events
    )

    constructor(
        schema: Schema,
        events: MutableList<Event>
    ) : this (
        schema = schema,
        table = null,
        filter = null,
        events = events
    )

    constructor(
        table: TableReference,
        events: MutableList<Event>
    ) : this (
        schema = table.schema,
        table = table,
        filter = null,
        events = events
    )

    /**
     * Returns the same instance so calls can be chained.
     */
    fun on(event: Event): LQuery {
        events.add(event)
        return this
    }

    internal fun topic(): String = when {
        schema == null -> "realtime:*"
        table == null -> "realtime:${schema.name}"
        filter == null -> "realtime:${schema.name}:${table.table}"
        else -> "realtime:${schema.name}:${table.table}:${filter.asQueryString()}"
    }

    suspend fun listen(
        onSuccess: (ListenSnapshot) -> Unit
    ) {
        listen(
            topics = arrayOf(topic()),
            events = events,
            onSuccess = onSuccess
        )
    }

}
