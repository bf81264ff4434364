/*
 * Query modifiers: a row-count limit, or a column ordering with a nulls-first flag.
 */
package io.github.obletro.supabase.database

sealed class Modifier {
    class Limit (val count: Int) : Modifier()
    class Order (
        val column: String,
        val orderBy: OrderBy,
        val nullsFirst: Boolean
            ) : Modifier()
}
