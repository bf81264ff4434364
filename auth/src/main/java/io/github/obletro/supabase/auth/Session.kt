/*
 * Holds a user id with the access and refresh tokens cast from an answer map.
 */
package io.github.obletro.supabase.auth

class Session(val userID: String, map: Map<String, Any?>) {
    val accessToken = map["access_token"] as String
    val refreshToken = map["refresh_token"] as String
}
