/*
 * Pairs a row with its event; toString writes both as a JSON array.
 */
package io.github.obletro.supabase.database

import com.google.gson.Gson

class ListenSnapshot(
    val row: RowSnapshot,
    val event: Event
) {
    override fun toString(): String = Gson().toJson(listOf(row, event))
}
