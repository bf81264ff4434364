package io.github.obletro.supabase.storage.query

import io.github.obletro.supabase.storage.Sort
import io.github.obletro.supabase.storage.SortBy
import io.github.obletro.supabase.storage.Sortable

/** @suppress */
open class SortableQuery(bucketName: String, folderName: String) :
    OffsetableQuery(bucketName, folderName, null) {

    /** Sets the sort order and returns this query. */
    fun sort(sortable: Sortable, sortBy: SortBy): OffsetableQuery =
        apply { sort = Sort(sortable, sortBy) }
}
