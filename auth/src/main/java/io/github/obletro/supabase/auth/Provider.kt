package io.github.obletro.supabase.auth

/** A sign-in provider; its string form is its name as the server knows it. */
enum class Provider {
    Apple, Azure, Facebook, Google;

    override fun toString() = name.lowercase()
}
