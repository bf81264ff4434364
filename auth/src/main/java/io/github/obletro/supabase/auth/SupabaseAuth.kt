/*
 * Exposes each auth operation as a cold Flow, so no request goes out until the flow is collected.
 * All but resetPasswordForEmail hand their work to a closure object or a suspending helper run
 * inside flow. resetPasswordForEmail posts its request directly and emits the success marker once
 * the post returns. refreshSession reads the stored session only at collection time.
 */
package io.github.obletro.supabase.auth

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SupabaseAuth {

    fun signUpWithEmail(
        email: String,
        password: String,
        data: Map<String, Any>? = null,
        captchaToken: String? = null,
        redirectTo: String? = null,
    ): Flow<Pair<Session?, User>> =
        flow(SupabaseAuthSignUpWithEmailClosure(redirectTo, email, password, data, captchaToken))

    fun signUpWithPhone(
        phone: String,
        password: String,
        data: Map<String, Any?>? = null,
        captchaToken: String? = null,
    ): Flow<Pair<Session?, User>> = flow { signUpWithPhoneFlow(phone, password, data, captchaToken) }

    fun verifyMobileOTP(phone: String, token: String, redirectTo: String? = null): Flow<Pair<Session, User>> =
        flow(SupabaseAuthVerifyMobileOTPClosure(phone, token, redirectTo))

    fun getUser(): Flow<User> = flow { collectUser() }

    fun updateUser(
        email: UpdatableUserAttributes.Email? = null,
        phone: UpdatableUserAttributes.Phone? = null,
        password: UpdatableUserAttributes.Password? = null,
        emailChangeToken: UpdatableUserAttributes.EmailChangeToken? = null,
        data: UpdatableUserAttributes.Data? = null,
    ): Flow<User> = flow { updateUserFlow(email, phone, password, emailChangeToken, data) }

    /** Throws SupabaseAuthException.NoActiveSession when no session is stored. */
    fun refreshSession(): Flow<Session> = flow {
        // The null check runs on each collection, so collecting this same flow again after a
        // session is stored refreshes that session.
        refreshSession(session.value ?: throw SupabaseAuthException.NoActiveSession("No session to refresh"))
    }

    fun signOut(): Flow<SupabaseAuthSuccess> = flow(SupabaseAuthSignOutClosure())

    fun resetPasswordForEmail(email: String): Flow<SupabaseAuthSuccess> = flow {
        // The shared client has expectSuccess set, so a non-success status throws here and the
        // emit below is never reached.
        client.post(authURL() + "/recover") {
            contentType(ContentType.Application.Json)
            headers(ResetPasswordForEmailHeaders(this))
            setBody(mapOf("email" to email))
        }
        emit(SupabaseAuthSuccess)
    }

    companion object {
        /**
         * Returns a new instance on each call rather than a cached one.
         */
        fun getInstance(): SupabaseAuth = SupabaseAuth()
    }
}
