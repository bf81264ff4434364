/*
 * Pairs an optional text with one of four variants, which toString renders as fixed short codes no
 * matter what text they hold.
 */
package io.github.obletro.supabase.database

sealed class TextConfig(val text: String?) {
    class Plain(text: String? = null) : TextConfig(text = text)
    class Phrase(text: String? = null) : TextConfig(text = text)
    class Website(text: String? = null) : TextConfig(text = text)
    class None(text: String? = null) : TextConfig(text = text)

    /**
     * The sealed hierarchy makes this when exhaustive, so adding a variant forces a new branch
     * here.
     */
    override fun toString(): String = when (this) {
        is Plain -> "pl"
        is Phrase -> "ph"
        is Website -> "w"
        is None -> ""
    }
}
