/*
 * Member-less singleton object; it carries no data beyond its own identity.
 */
package io.github.obletro.supabase.storage

object SupabaseStorageSuccess
