package io.github.obletro.supabase.storage

data class Sort constructor(
    val sortable: Sortable,
    val sortBy: SortBy
)
