/*
 * Turns a loosely typed map describing a stored file into an immutable record. It parses three ISO
 * timestamps into LocalDateTime and wraps a nested metadata map in Metadata.
 */
package io.github.obletro.supabase.storage.snapshots

import io.github.obletro.supabase.storage.Metadata
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

public data class FileSnapshot(
    val name: String,
    val id: String,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime,
    val lastAccessedAt: LocalDateTime,
    val metadata: Metadata?
) {
    /**
     * The suppression covers the metadata cast. Generic arguments are erased, so any Map passes
     * it, whatever its key and value types.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any?>) : this(
        name = map["name"] as String,
        id = map["id"] as String,
        createdAt = LocalDateTime.parse(
            map["created_at"] as String,
            DateTimeFormatter.ISO_DATE_TIME
        ),
        updatedAt = LocalDateTime.parse(
            map["updated_at"] as String,
            DateTimeFormatter.ISO_DATE_TIME
        ),
        lastAccessedAt = LocalDateTime.parse(
            map["last_accessed_at"] as String,
            DateTimeFormatter.ISO_DATE_TIME
        ),
        metadata = (map["metadata"] as Map<String, Any?>?)?.let {
            // Absent or null metadata leaves the field null instead of building an empty Metadata.
            Metadata(
                it
            )
        }
    )
}
