/*
 * Tests the storage client end to end against an in-process server started once by startStub over
 * a temporary folder. Tests share that server and folder, so each uses its own bucket names. Files
 * are planted by writing straight into the folder at bucket/path, and they are checked there after
 * moves and deletes.
 */
package io.github.obletro.supabase.storage

import io.github.obletro.supabase.API
import io.github.obletro.supabase.API_KEY
import io.github.obletro.supabase.Supabase
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.startStub
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StorageTest {
    private val storage = Supabase.storage()

    /** Creates a bucket holding the given files, placed in its folder as the stand-in keeps it. */
    private suspend fun bucketWith(name: String, vararg files: String) = storage.bucket(name).also { bucket ->
        bucket.create(false).single()
        // Each file holds "text of " plus its path, which the download, size and signed-URL checks
        // rely on.
        for (file in files) File(folder, "$name/$file").apply { parentFile.mkdirs() }.writeText("text of $file")
    }

    @Test
    fun `creates public and private buckets, lists and gets them, and refuses a taken name`() = runBlocking<Unit> {
        storage.bucket("open").create(true).single()
        storage.bucket("closed").create(false).single()
        val listed = storage.bucketList().associateBy { it.name }
        assertTrue(listed.getValue("open").public)
        assertNull(listed.getValue("open").owner)
        assertFalse(listed.getValue("closed").public)
        assertFalse(storage.bucket("closed").get().single().public)
        assertFailsWith<SupabaseStorageException> { storage.bucket("open").create(false).single() }
    }

    @Test
    fun `makes a bucket public, then private`() = runBlocking<Unit> {
        val bucket = bucketWith("toggled")
        bucket.makePublic().single()
        assertTrue(bucket.get().single().public)
        bucket.makePrivate().single()
        assertFalse(bucket.get().single().public)
    }

    @Test
    fun `deletes a bucket only once it is emptied`() = runBlocking<Unit> {
        val bucket = bucketWith("full", "a.txt")
        // Delete must fail while a.txt is still in the bucket's folder.
        assertFailsWith<SupabaseStorageException> { bucket.delete().single() }
        bucket.empty().single()
        assertFalse(File(folder, "full/a.txt").exists())
        assertEquals("full", bucket.delete().single().name)
        // A failing get after delete shows the bucket is gone, not just emptied.
        assertFailsWith<SupabaseStorageException> { bucket.get().single() }
    }

    @Test
    fun `lists a folder's files sorted, offset and limited`() = runBlocking<Unit> {
        val bucket = bucketWith("listed", "docs/a.txt", "docs/b.txt", "docs/c.txt", "top.txt")
        // Names descending are c.txt, b.txt, a.txt; offset 1 skips c.txt and limit 1 keeps b.txt,
        // while top.txt is outside the docs prefix.
        val files = bucket.folder("docs").sort(Sortable.Name, SortBy.Descending).offset(1).limit(1).single()
        assertEquals(listOf("b.txt"), files.map { it.name })
        // "text of docs/b.txt" is 8 + 10 = 18 bytes; size comes back as a JSON number, hence the
        // Number cast.
        assertEquals(18L, (files[0].metadata!!["size"] as Number).toLong())
    }

    @Test
    fun `downloads a file, saves it to a path, and refuses a missing one`() = runBlocking<Unit> {
        val file = bucketWith("downloads", "docs/a.txt").folder("docs").file("a.txt")
        assertEquals("text of docs/a.txt", file.download().single().decodeToString())
        val saved = Files.createTempFile("saved", ".txt").toString()
        file.saveTo(saved).single()
        assertEquals("text of docs/a.txt", File(saved).readText())
        assertFailsWith<SupabaseStorageException> { storage.bucket("downloads").file("none.txt").download().single() }
    }

    @Test
    fun `copies and moves a file both ways, and removes one`() = runBlocking<Unit> {
        val bucket = bucketWith("moves", "a.txt", "b.txt")
        bucket.file("a.txt").copyFromHere("copies/a.txt").single()
        bucket.file("c.txt").copyToHere("a.txt").single()
        bucket.file("b.txt").moveFromHere("moved/b.txt").single()
        bucket.file("d.txt").moveToHere("moved/b.txt").single()
        for (name in listOf("a.txt", "copies/a.txt", "c.txt", "d.txt")) assertTrue(File(folder, "moves/$name").exists(), name)
        for (name in listOf("b.txt", "moved/b.txt")) assertFalse(File(folder, "moves/$name").exists(), name)
        bucket.file("d.txt").remove().single()
        assertFalse(File(folder, "moves/d.txt").exists())
    }

    @Test
    fun `a signed URL gives the file to a plain GET`() = runBlocking<Unit> {
        val url = bucketWith("signed", "docs/a.txt").folder("docs").file("a.txt").createSignedURL(60).single()
        // Plain URL I/O sends no API key, so this passes only if the signed URL alone is enough.
        assertContentEquals("text of docs/a.txt".toByteArray(), URI(url).toURL().readBytes())
    }

    companion object {
        /**
         * One folder serves the whole class and is not cleared between tests.
         */
        private val folder = Files.createTempDirectory("storage").toFile()

        @JvmStatic
        @BeforeAll
        fun start() {
            API_KEY = "test-key"
            // startStub binds a free port and returns it, so the URL is built only after the
            // server is up.
            API = "http://localhost:${startStub(API_KEY, folder)}"
        }
    }
}
