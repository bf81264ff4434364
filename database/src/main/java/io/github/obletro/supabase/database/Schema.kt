/*
 * Wraps a schema name, which requests send in both profile headers.
 */
package io.github.obletro.supabase.database

class Schema(val name: String)
