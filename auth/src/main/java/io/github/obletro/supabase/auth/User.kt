/*
 * Holds a user id cast from an answer map; a missing or non-string id throws.
 */
package io.github.obletro.supabase.auth

class User(map: Map<String, Any?>) {
    val id = map["id"] as String
}
