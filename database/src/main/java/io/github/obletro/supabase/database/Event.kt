package io.github.obletro.supabase.database

/** The kinds of row change that a listener can ask for. */
enum class Event { INSERT, UPDATE, DELETE }
