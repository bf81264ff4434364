/*
 * Drives the auth flows end to end against a stub server started once for the class. Tests make
 * fresh emails and phone numbers because the stub's state is shared between tests. They read the
 * SMS codes and redirects the stub records, and check answers against session.value and
 * Supabase.token.
 */
package io.github.obletro.supabase.auth

import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import io.github.obletro.supabase.Supabase
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.confirmRedirects
import stubs.smsCodes
import stubs.startStub
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame

class SupabaseAuthTest {
    private val auth = Supabase.auth()

    /**
     * Eight hex digits from a random UUID, enough to keep emails from clashing across tests.
     */
    private fun unique() = UUID.randomUUID().toString().take(8)

    /** Signs up a new phone number and verifies its SMS code. */
    private suspend fun verifiedPhone(password: String): Pair<String, Session> {
        // nanoTime keeps its last ten digits, e.g. 123456789012345 gives +16789012345; the +1
        // prefix keeps these apart from the +2 and +3 numbers made in other tests.
        val phone = "+1${System.nanoTime() % 10_000_000_000}"
        auth.signUpWithPhone(phone, password).single()
        // getValue throws when the stub recorded no code for this number; only the session half of
        // the answer is kept.
        return phone to auth.verifyMobileOTP(phone, smsCodes.getValue(phone)).single().first
    }

    @Test
    fun `signing up with email stores the session and later requests use its token`() = runBlocking<Unit> {
        val email = "${unique()}@mail.test"
        val (newSession, user) = auth.signUpWithEmail(email, "secret", mapOf("age" to 3), "captcha", "https://app.test/welcome").single()
        // The stub records the redirect it received for each email, which shows redirectTo reached
        // the server.
        assertEquals("https://app.test/welcome", confirmRedirects[email])
        assertNotNull(newSession)
        // assertSame requires the very object the flow answered to be the stored session.
        assertSame(newSession, session.value)
        assertEquals(newSession.accessToken, Supabase.token)
        // The same id from getUser shows later requests use the new session.
        assertEquals(user.id, auth.getUser().single().id)
    }

    @Test
    fun `signing up with phone answers no session until the SMS code is verified`() = runBlocking<Unit> {
        val phone = "+2${System.nanoTime() % 10_000_000_000}"
        val (noSession, user) = auth.signUpWithPhone(phone, "secret", mapOf("name" to "Ann")).single()
        assertNull(noSession)
        val (verified, sameUser) = auth.verifyMobileOTP(phone, smsCodes.getValue(phone)).single()
        assertEquals(user.id, sameUser.id)
        assertEquals(verified.accessToken, Supabase.token)
    }

    @Test
    fun `signs in with phone and password`() = runBlocking<Unit> {
        val (phone, first) = verifiedPhone("secret")
        val (newSession, user) = signInWithPhoneFlow(phone, "secret").single()
        assertEquals(first.userID, user.id)
        assertEquals(newSession.accessToken, Supabase.token)
    }

    @Test
    fun `signs in with a provider's id token, as the same user each time`() = runBlocking<Unit> {
        val token = unique()
        val (first, user) = signInWithThirdPartyProviderFlow(token, "nonce", "client", Provider.Google).single()
        val (second, again) = signInWithThirdPartyProviderFlow(token, "nonce", "client", Provider.Google).single()
        assertEquals(user.id, again.id)
        assertEquals(second!!.accessToken, Supabase.token)
        // Each sign-in gets a new access token while the user stays the same.
        assertNotEquals(first!!.accessToken, second.accessToken)
    }

    @Test
    fun `updates the signed-in user`() = runBlocking<Unit> {
        val (phone, first) = verifiedPhone("old")
        val updated = auth.updateUser(
            password = UpdatableUserAttributes.Password("new"),
            data = UpdatableUserAttributes.Data(mapOf("plan" to "pro"))
        ).single()
        assertEquals(first.userID, updated.id)
        // Signing in with the new password proves the update reached the server.
        assertEquals(first.userID, signInWithPhoneFlow(phone, "new").single().second.id)
    }

    @Test
    fun `refreshes the session once per refresh token, and not without a session`() = runBlocking<Unit> {
        val (_, first) = verifiedPhone("secret")
        val refreshed = auth.refreshSession().single()
        assertEquals(first.userID, refreshed.userID)
        assertEquals(refreshed.accessToken, Supabase.token)
        // Puts back the first session, whose refresh token was already spent by the refresh above.
        session.value = first
        // A second refresh with a spent token is refused with a client error.
        assertFails { auth.refreshSession().single() }
        session.value = null
        // With no session the flow throws before any request is made.
        assertFailsWith<SupabaseAuthException.NoActiveSession> { auth.refreshSession().single() }
    }

    @Test
    fun `signing out ends the token`() = runBlocking<Unit> {
        val (_, old) = verifiedPhone("secret")
        assertSame(SupabaseAuthSuccess, auth.signOut().single())
        assertNull(Supabase.token)
        // Setting the old token again shows the server refuses it after sign-out.
        Supabase.setAuth(old.accessToken)
        assertFails { auth.getUser().single() }
    }

    @Test
    fun `sends a password-reset email`() = runBlocking<Unit> {
        assertSame(SupabaseAuthSuccess, auth.resetPasswordForEmail("${unique()}@mail.test").single())
    }

    @Test
    fun `refuses a wrong password, a taken email and a wrong SMS code`() = runBlocking<Unit> {
        val (phone, _) = verifiedPhone("secret")
        assertFails { signInWithPhoneFlow(phone, "wrong").single() }
        val email = "${unique()}@mail.test"
        auth.signUpWithEmail(email, "secret").single()
        assertFails { auth.signUpWithEmail(email, "other").single() }
        val other = "+3${System.nanoTime() % 10_000_000_000}"
        auth.signUpWithPhone(other, "secret").single()
        assertFails { auth.verifyMobileOTP(other, "wrong").single() }
    }

    private inline fun assertFails(block: () -> Unit) {
        // Shadows kotlin.test's assertFails: only a ClientRequestException, which Ktor throws for
        // a 4xx answer when expectSuccess is on, passes.
        assertFailsWith<io.ktor.client.plugins.ClientRequestException>(block = block)
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // The key is set first because the stub is started with it.
            API_KEY = "test-key"
            // API must point at the stub before any test runs, since authURL reads it on each
            // call.
            API = "http://localhost:${startStub(API_KEY)}"
        }
    }
}
