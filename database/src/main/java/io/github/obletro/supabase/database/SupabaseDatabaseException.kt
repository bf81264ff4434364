/*
 * Signals database errors as a Throwable that carries only a message string.
 */
package io.github.obletro.supabase.database

class SupabaseDatabaseException(message: String) : Throwable(message = message)
