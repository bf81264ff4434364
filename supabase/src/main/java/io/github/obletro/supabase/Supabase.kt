package io.github.obletro.supabase

lateinit var API: String

// The project's API key, sent with every request as the apikey header; API is the server's base URL.
lateinit var API_KEY: String

// Holds the bearer token of the signed-in session, which later requests send.
object Supabase {
    var token: String? = null
        private set

    fun setAuth(token: String) {
        this.token = token
    }

    fun clearAuth() {
        token = null
    }
}
