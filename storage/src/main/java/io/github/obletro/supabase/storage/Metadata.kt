/*
 * Read-only map wrapper; absent keys and stored nulls both return null.
 */
package io.github.obletro.supabase.storage

class Metadata internal constructor(private val map: Map<String, Any?>){
    override fun toString(): String = map.toString()
    operator fun get(key: String): Any?{
        return map[key]
    }
}
