/*
 * Builds an immutable bucket record from a loosely typed map with snake_case keys. Each field is
 * cast directly, and both timestamps are parsed with the ISO date-time formatter.
 */
package io.github.obletro.supabase.storage.snapshots

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * A missing or wrongly typed name, public or timestamp entry makes construction throw. Any zone or
 * offset in a timestamp is dropped, so "2021-01-01T10:00:00+02:00" becomes 10:00 local.
 */
public data class BucketSnapshot(
    val name: String,
    val owner: String?,
    val `public`: Boolean,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime
) {
    // An absent, null or empty owner is treated as no owner.
    constructor(map: Map<String, Any?>) : this(
        name = map["name"] as String,
        owner = (map["owner"] as String?)?.takeIf { it.isNotEmpty() },
        `public` = (map["public"] as Boolean),
        createdAt = LocalDateTime.parse(
            map["created_at"] as String,
            DateTimeFormatter.ISO_DATE_TIME
        ),
        updatedAt = LocalDateTime.parse(
            map["updated_at"] as String,
            DateTimeFormatter.ISO_DATE_TIME
        ),
    )

}
