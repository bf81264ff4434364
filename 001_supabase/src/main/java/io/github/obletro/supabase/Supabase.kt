package io.github.obletro.supabase

lateinit var API: String
