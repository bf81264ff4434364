/*
 * A stateless singleton marker, usable as a plain success value.
 */
package io.github.obletro.supabase.auth

object SupabaseAuthSuccess
