/*
 * Builds a realtime subscription for a table narrowed by filters. on() adds an event to a list it
 * hands to the returned LQuery, so events added through either object go into that one list;
 * listen() subscribes with a topic made from schema, table and all filters.
 */
package io.github.obletro.supabase.database

class EQuery(
    private val tableReference: TableReference
) : Query(
    table = tableReference.table,
    filters = tableReference.filters
) {

    private val events = mutableListOf<Event>()

    /**
     * Needs a filter first: first() throws on an empty list, and the cast throws if the first
     * filter is not EqualTo.
     */
    fun on(event: Event): LQuery {
        events.add(event)
        return LQuery(
            schema = tableReference.schema,
            table = tableReference,
            filter = tableReference.filters.first() as Filter.EqualTo<*>,
            events = events
        )
    }

    suspend fun listen(
        onSuccess: (ListenSnapshot) -> Unit
    ) {
        listen(
            topics = arrayOf("realtime:${tableReference.schema.name}:${tableReference.table}:${tableReference.filters.asQueryStringFilter()}"),
            events = events,
            onSuccess = onSuccess
        )
    }

}
