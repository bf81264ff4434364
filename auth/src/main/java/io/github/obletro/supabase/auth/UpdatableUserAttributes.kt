/*
 * Wrapper types for user attributes; Data holds any value, the others nullable strings.
 */
package io.github.obletro.supabase.auth

class UpdatableUserAttributes {
    class Email(val value: String?)
    class Phone(val value: String?)
    class Password(val value: String?)
    class EmailChangeToken(val value: String?)
    class Data(val value: Any?)
}
