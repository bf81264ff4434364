/*
 * Sealed auth errors; the only case reports that no session is active.
 */
package io.github.obletro.supabase.auth

sealed class SupabaseAuthException(override val message: String): Throwable(message) {
    data class NoActiveSession(override val message: String): SupabaseAuthException(message)
}
