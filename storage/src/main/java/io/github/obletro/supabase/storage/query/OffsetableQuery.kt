package io.github.obletro.supabase.storage.query

import io.github.obletro.supabase.storage.Sort

/** @suppress */
open class OffsetableQuery(bucketName: String, folderName: String, sort: Sort?) :
    LimitableQuery(bucketName, folderName, sort) {

    /** Sets the offset and returns this query. */
    fun offset(value: Int): LimitableQuery = apply { offset = value }
}
