/*
 * Read-only view of one row keyed by column; an absent key gives null, which getAsCustomType still
 * passes to transform.
 */
package io.github.obletro.supabase.database

import com.google.gson.Gson

class RowSnapshot(internal val map: Map<String, Any?>) {

    override fun toString(): String {
        return Gson().toJson(map)
    }

    fun get(key: String): Any? = map[key]

    fun <T> getAsCustomType(key: String, transform: (Any?) -> T): T = transform(map[key])

}
