package io.github.obletro.supabase.storage.references

import io.github.obletro.supabase.storage.query.SortableQuery

/**
 * Represents the path and provides the folder functions.
 */
open class FolderReference(bucketName: String, folderName: String) :
    SortableQuery(bucketName, folderName) {

    /** @suppress */
    override fun toString(): String {
        // An empty folderName gives "bucket/". folder() adds no slash in that case, so
        // folder("a").folder("b") gives "bucket/a/b".
        return "$bucketName/$folderName"
    }

    /** Generates a sub-folder reference. */
    fun folder(name: String): FolderReference =
        FolderReference(
            bucketName,
            "${folderName}${if (folderName.isEmpty()) "" else "/"}${name}"
        )

    /** Generates a file reference. */
    fun file(name: String): FileReference =
        FileReference(
            bucketName,
            folderName,
            name
        )

}
