/*
 * Exposes storage() on Supabase; Java callers find it in SupabaseStorageKt.
 */
@file:JvmName("SupabaseStorageKt")

package io.github.obletro.supabase.storage

import io.github.obletro.supabase.Supabase

fun Supabase.storage(): SupabaseStorage = SupabaseStorage.instance
