package io.github.obletro.supabase.database

/** A table and the filters that narrow it. */
open class Query(
    internal val table: String,
    internal val filters: MutableList<Filter> = mutableListOf()
) {
    open fun <T : Any> equalTo(column: String, value: T): Query = apply {
        filters.add(Filter.EqualTo(column, value))
    }
}
