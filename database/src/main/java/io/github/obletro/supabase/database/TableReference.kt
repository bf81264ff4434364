/*
 * Entry point for one table in a schema, which is public by default. Writes go through a new
 * LimitedQuery, equalTo narrows the query to an EQuery, and on/listen subscribe to events on the
 * topic "realtime:schema:table".
 */
package io.github.obletro.supabase.database

import io.github.obletro.supabase.database.request.LimitedQuery

class TableReference(
    name: String,
    internal val schema: Schema = Schema("public")
) : Query(name) {

    private val events = mutableListOf<Event>()

    suspend fun insert(data: Array<Map<String, Any?>>) = LimitedQuery(this).insert(*data)
    suspend fun upsert(data: Array<Map<String, Any?>>) = LimitedQuery(this).upsert(*data)

    /**
     * The filter goes into this reference's own list and stays there after the EQuery is made, so
     * repeated calls add up.
     */
    override fun <T: Any> equalTo(column: String, value: T) = apply {
        filters.add(Filter.EqualTo(column, value))
    }.let {
        EQuery(it)
    }

    /**
     * The LQuery keeps this reference's events list.
     */
    fun on(event: Event): LQuery {
        events.add(event)
        return LQuery(
            table = this,
            events = events
        )
    }

    suspend fun listen(
        onSuccess: (ListenSnapshot) -> Unit
    ) {
        listen(
            topics = arrayOf("realtime:${schema.name}:${table}"),
            events = events,
            onSuccess = onSuccess
        )
    }

}
