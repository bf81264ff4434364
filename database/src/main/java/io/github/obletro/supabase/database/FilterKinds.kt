/*
 * Models filters as a sealed hierarchy. Or, And and Not hold other filters and nest to any depth,
 * while every other case pairs a column with a value, pattern, list, range or text-search config.
 * Because the class is sealed, a when over Filter can name every case without an else.
 */
package io.github.obletro.supabase.database

/** The filters on a table's rows; asQueryString gives each in the server's syntax. */
sealed class Filter {
    class Or(val filter: List<Filter>) : Filter()
    class And(val filter: List<Filter>) : Filter()
    class Not(val filter: Filter) : Filter()
    /**
     * Only EqualTo is generic; its T : Any bound keeps null out, and Is is the one case whose
     * value may be null.
     */
    class EqualTo<T : Any>(val column: String, val value: T) : Filter()
    class NotEqualTo(val column: String, val value: Any) : Filter()
    class GreaterThan(val column: String, val value: Any) : Filter()
    class GreaterThanOrEqualTo(val column: String, val value: Any) : Filter()
    class LessThan(val column: String, val value: Any) : Filter()
    class LessThanOrEqualTo(val column: String, val value: Any) : Filter()
    /**
     * Sealed too, so a pattern filter is one of exactly these two cases.
     */
    sealed class MatchesPattern(val column: String, val pattern: String) : Filter() {
        class CaseSensitive(column: String, pattern: String) : MatchesPattern(column, pattern)
        class CaseInsensitive(column: String, pattern: String) : MatchesPattern(column, pattern)
    }
    class Is(val column: String, val value: Any?) : Filter()
    class In(val column: String, val value: List<Any>) : Filter()
    class Contains(val column: String, val value: List<Any>) : Filter()
    class ContainedBy(val column: String, val value: List<Any>) : Filter()
    class RangeLessThan(val column: String, val value: Range) : Filter()
    class RangeLessThanOrEqualTo(val column: String, val value: Range) : Filter()
    class RangeGreaterThan(val column: String, val value: Range) : Filter()
    class RangeGreaterThanOrEqualTo(val column: String, val value: Range) : Filter()
    class RangeAdjacentTo(val column: String, val value: Range) : Filter()
    class RangeOverlaps(val column: String, val value: Range) : Filter()
    class TextSearch(val column: String, val value: String, val config: TextConfig) : Filter()
}

/**
 * Open leaves a bound out and Closed takes it in.
 */
enum class Interval { Open, Closed }

/** A range from one bound to another, each open or closed. */
class Range(val from: Any, val to: Any, val leftInterval: Interval, val rightInterval: Interval)
