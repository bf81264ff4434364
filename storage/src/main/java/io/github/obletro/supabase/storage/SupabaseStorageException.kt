/*
 * Declares a throwable type whose only content is a text message.
 */
package io.github.obletro.supabase.storage

/**
 * Extends Throwable directly, not Exception, so catch blocks for Exception don't catch it.
 */
class SupabaseStorageException(message: String) : Throwable(message)
