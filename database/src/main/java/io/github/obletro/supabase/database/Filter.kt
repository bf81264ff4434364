/*
 * Turns a tree of Filter values into query-string fragments of the form column=operator.value,
 * recursing through Or, And and Not so that nested conditions render from the leaves upward. Each
 * leaf filter writes its column, a fixed operator token and the string form of its value. Range
 * filters wrap their bounds in brackets chosen by each side's Interval. Grouping filters rewrite
 * each child's "=" to "." so the children fit in a parenthesised list. Not edits the rendered text
 * of its child instead of building its own.
 */
package io.github.obletro.supabase.database

// Converts this filter into its query string form
public fun Filter.asQueryString(): String {
    // The when has no else branch, so it compiles only if these branches cover every Filter
    // subtype.
    return when (val filter = this) {

        is Filter.Or -> {
            buildString {
                append("or=(")
                // Every "=" in a child's string becomes ".", so EqualTo(a, 1) and LessThan(b, 2)
                // render as "or=(a.eq.1,b.lt.2)".
                append(filter.filter.joinToString(",") { it.asQueryString().replace("=", ".") })
                append(")")
            }
        }

        is Filter.And -> {
            buildString {
                // This branch opens with "and(" and no "=", so the same children give
                // "and(a.eq.1,b.lt.2)". The Not branch below relies on that shape when it adds a
                // prefix.
                append("and(")
                append(filter.filter.joinToString(",") { it.asQueryString().replace("=", ".") })
                append(")")
            }
        }

        is Filter.Not -> {
            buildString {
                // The branch depends on the kind of the wrapped filter, because negation is
                // written one way for And, another for Not, and a third for everything else.
                when (filter.filter) {
                    is Filter.And -> {
                        // An And string has no leading "column=", so the negation is a plain
                        // prefix, as in "not.and(a.eq.1)".
                        append("not.")
                        append(filter.filter.asQueryString())
                    }

                    // A double negation cancels out
                    is Filter.Not -> {
                        // The inner Not has already added a "not." marker, and every "not." is
                        // removed. Not(Not(EqualTo(a, 1))) goes from "a=eq.1" to "a=not.eq.1" and
                        // back to "a=eq.1".
                        append(filter.filter.asQueryString().replace("not.", ""))
                    }

                    else -> {
                        // Only the first "=" gets the marker, which places it between the column
                        // and the operator, so "a=gt.5" becomes "a=not.gt.5".
                        append(filter.filter.asQueryString().replaceFirst("=", "=not."))
                    }
                }
            }
        }

        is Filter.EqualTo<*> -> {
            buildString {
                append(filter.column)
                append("=eq.")
                // The value goes through StringBuilder's Any? overload, so its toString form is
                // appended with no quoting or escaping.
                append(filter.value)
            }
        }

        is Filter.NotEqualTo -> {
            buildString {
                append(filter.column)
                append("=neq.")
                append(filter.value)
            }
        }

        is Filter.GreaterThan -> {
            buildString {
                append(filter.column)
                append("=gt.")
                append(filter.value)
            }
        }

        is Filter.GreaterThanOrEqualTo -> {
            buildString {
                append(filter.column)
                append("=gte.")
                append(filter.value)
            }
        }

        is Filter.LessThan -> {
            buildString {
                append(filter.column)
                append("=lt.")
                append(filter.value)
            }
        }

        is Filter.LessThanOrEqualTo -> {
            buildString {
                append(filter.column)
                append("=lte.")
                append(filter.value)
            }
        }

        is Filter.MatchesPattern.CaseSensitive -> {
            buildString {
                append(filter.column)
                append("=like.")
                // The pattern is passed through unchanged, so any wildcard characters it holds
                // reach the query as written.
                append(filter.pattern)
            }
        }

        is Filter.MatchesPattern.CaseInsensitive -> {
            buildString {
                append(filter.column)
                // This matches the case-sensitive branch except for the ilike token.
                append("=ilike.")
                append(filter.pattern)
            }
        }

        is Filter.Is -> {
            buildString {
                append(filter.column)
                append("=is.")
                append(filter.value)
            }
        }

        is Filter.In -> {
            buildString {
                append(filter.column)
                append("=in.")
                // The default separator of joinToString is ", ", so the values 1, 2, 3 render as
                // "id=in.(1, 2, 3)" and an empty collection gives "()".
                append(filter.value.joinToString(prefix = "(", postfix = ")"))
            }
        }

        is Filter.Contains -> {
            buildString {
                append(filter.column)
                append("=cs.")
                // Braces are used instead of parentheses, so tags containing a and b render as
                // "tags=cs.{a, b}".
                append(filter.value.joinToString(prefix = "{", postfix = "}"))
            }
        }

        is Filter.ContainedBy -> {
            buildString {
                append(filter.column)
                // This uses the same brace form as Contains and differs only in the cd token.
                append("=cd.")
                append(filter.value.joinToString(prefix = "{", postfix = "}"))
            }
        }

        is Filter.RangeLessThan -> {
            "${filter.column}=sr.${
                when (filter.value.leftInterval) {
                    Interval.Open -> "("
                    Interval.Closed -> "["
                }
            }${filter.value.from},${filter.value.to}${
                when (filter.value.rightInterval) {
                    Interval.Open -> ")"
                    Interval.Closed -> "]"
                }
            }"
        }

        is Filter.RangeLessThanOrEqualTo -> {
            "${filter.column}=nxl.${
                when (filter.value.leftInterval) {
                    Interval.Open -> "("
                    Interval.Closed -> "["
                }
            }${filter.value.from},${filter.value.to}${
                when (filter.value.rightInterval) {
                    Interval.Open -> ")"
                    Interval.Closed -> "]"
                }
            }"
        }

        is Filter.RangeGreaterThan -> {
            "${filter.column}=sl.${
                when (filter.value.leftInterval) {
                    Interval.Open -> "("
                    Interval.Closed -> "["
                }
            }${filter.value.from},${filter.value.to}${
                when (filter.value.rightInterval) {
                    Interval.Open -> ")"
                    Interval.Closed -> "]"
                }
            }"
        }

        is Filter.RangeGreaterThanOrEqualTo -> {
            "${filter.column}=nxr.${
                when (filter.value.leftInterval) {
                    Interval.Open -> "("
                    Interval.Closed -> "["
                }
            }${filter.value.from},${filter.value.to}${
                when (filter.value.rightInterval) {
                    Interval.Open -> ")"
                    Interval.Closed -> "]"
                }
            }"
        }

        is Filter.RangeAdjacentTo -> {
            "${filter.column}=adj.${
                when (filter.value.leftInterval) {
                    Interval.Open -> "("
                    Interval.Closed -> "["
                }
            }${filter.value.from},${filter.value.to}${
                when (filter.value.rightInterval) {
                    Interval.Open -> ")"
                    Interval.Closed -> "]"
                }
            }"
        }

        is Filter.RangeOverlaps -> {
            "${filter.column}=ov.${
                when (filter.value.leftInterval) {
                    Interval.Open -> "("
                    Interval.Closed -> "["
                }
            }${filter.value.from},${filter.value.to}${
                when (filter.value.rightInterval) {
                    Interval.Open -> ")"
                    Interval.Closed -> "]"
                }
            }"
        }

        is Filter.TextSearch -> {
            "${filter.column}=${filter.config}fts${filter.config.text?.let { "($it)" } ?: ""}.${filter.value}"
        }
    }
}
