/*
 * Wraps a list of row maps, exposing each as a RowSnapshot and printing the whole list as JSON
 * through Gson.
 */
package io.github.obletro.supabase.database

import com.google.gson.Gson

class TableSnapshot(private val list: List<Map<String, Any?>>) {
    /**
     * Builds new RowSnapshot wrappers on every access.
     */
    val rows: List<RowSnapshot>
        get() = list.map {
            RowSnapshot(it)
        }

    override fun toString(): String {
        return Gson().toJson(list)
    }

}

/**
 * Unwraps each RowSnapshot back to its underlying map for the primary constructor.
 */
internal fun TableSnapshot(rows: List<RowSnapshot>) = TableSnapshot(rows.map { it.map })
