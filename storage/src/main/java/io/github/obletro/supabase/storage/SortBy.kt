/*
 * Two-value sort direction whose toString gives the lowercase text asc or desc.
 */
package io.github.obletro.supabase.storage

sealed class SortBy{
    object Ascending: SortBy()
    object Descending: SortBy()
    override fun toString(): String {
        return when(this){
            is Ascending -> "asc"
            is Descending -> "desc"
        }
    }
}
