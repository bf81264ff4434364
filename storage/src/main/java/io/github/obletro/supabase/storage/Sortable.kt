/*
 * Closed set of five sortable fields, each rendered as a string key by toString.
 */
package io.github.obletro.supabase.storage

sealed class Sortable{
    object Name: Sortable()
    object ID: Sortable()
    object CreatedAt: Sortable()
    object UpdatedAt: Sortable()
    object LastAccessedAt: Sortable()
    override fun toString(): String {
        /**
         * Exhaustive over the sealed subclasses, so a new field fails compilation until mapped
         * here.
         */
        return when(this){
            is Name -> "name"
            is ID -> "id"
            is CreatedAt -> "created_at"
            is UpdatedAt -> "updated_at"
            is LastAccessedAt -> "last_accessed_at"
        }
    }
}
