package io.github.obletro.supabase.storage.references

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

/** Writes each received byte array to the destination file, then emits Unit. */
internal class FileReferenceSaveToCollector(
    private val flow: FlowCollector<Unit>,
    private val destination: String
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // writeBytes replaces the whole file, so each array overwrites earlier ones, and one Unit
        // is emitted per array.
        flow.emit(File(destination).writeBytes(value))
    }
}
