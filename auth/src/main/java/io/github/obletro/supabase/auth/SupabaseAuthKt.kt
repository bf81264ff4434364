/*
 * Adds an auth accessor on Supabase and holds the shared session flow, which starts as null.
 */
@file:JvmName("SupabaseAuthKt")

package io.github.obletro.supabase.auth

import io.github.obletro.supabase.Supabase
import kotlinx.coroutines.flow.MutableStateFlow

fun Supabase.auth(): SupabaseAuth = SupabaseAuth.getInstance()

var session: MutableStateFlow<Session?> = MutableStateFlow(null)
