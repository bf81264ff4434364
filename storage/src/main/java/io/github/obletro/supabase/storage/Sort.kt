/*
 * Pairs a sort field with an ascending or descending direction.
 */
package io.github.obletro.supabase.storage

data class Sort(
    val sortable: Sortable,
    val sortBy: SortBy
)
