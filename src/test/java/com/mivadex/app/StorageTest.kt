/*
 * Exercises the folder-access and storage-destination modules against emulated external storage.
 * It grants a document tree through the system picker, lists and copies into it, checks
 * destinations, and publishes files to MediaStore or to a granted folder. Destinations are JSON
 * objects of kind media-store or saf-tree, and pick drives the picker so that later calls find the
 * tree grant in place. Failures are read as rejection codes.
 */
package com.mivadex.app

import com.mivadex.host.Bridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StorageTest : AppTest() {
  /**
   * The tree URI for primary:Movies; folder wraps it as a saf-tree destination.
   */
  private val movies = "content://com.android.externalstorage.documents/tree/primary%3AMovies"
  private val folder = """{"kind":"saf-tree","treeUri":"$movies"}"""
  /**
   * With this destination a video lands under Movies/Mivadex/, as the publish test shows.
   */
  private val mediaStore = """{"kind":"media-store","volumeName":"external_primary","relativeFolder":"Mivadex"}"""

  /**
   * Writes bytes 0 to 255 repeating, 3000 by default; a size of 0 gives an empty file.
   */
  private fun source(name: String, size: Int = 3000) = File(files, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

  /**
   * Calls pickTree directly to keep hold of the pending result, then steps once so that the picker
   * intent is launched. It answers the picker with host.pick and waits up to 2000 for the result
   * to settle. Passing "cancel" settles with null.
   */
  private fun pick(document: String): Any? {
    val pending = Bridge.invoke(phone.module("StorageDestinationModule"), "pickTree", "null")!!
    phone.step(0)
    assertTrue(shown.any { it.startsWith("activity started #Intent;action=android.intent.action.OPEN_DOCUMENT_TREE") })
    phone.command("host.pick $document")
    phone.waitFor(2000) { pending.settled != null }
    return pending.settled!!.value
  }

  @Test
  fun grantedFolderIsListedAndWritten() {
    // Nested files are listed with their folder relative to the tree. The dot-named file is absent
    // from the expected set.
    File(phone.external, "Movies/sub/deeper").mkdirs()
    listOf("a.mp4", "sub/b.mp4", "sub/deeper/c.mp4", ".hidden").forEach { File(phone.external, "Movies/$it").writeText(it) }
    assertEquals(movies, map(pick("primary:Movies"))["treeUri"])
    assertEquals(true, resolve("FolderAccessModule", "canWrite", q(movies)))
    val listing = map(resolve("FolderAccessModule", "listFiles", "${q(movies)}, 10"))
    assertEquals(false, listing["truncated"])
    assertEquals(
      setOf("a.mp4:", "b.mp4:sub", "c.mp4:sub/deeper"),
      list(listing["files"]).map { map(it).let { f -> "${f["name"]}:${f["folder"]}" } }.toSet(),
    )
    // With a limit of 2, two entries come back and truncated is true.
    val truncated = map(resolve("FolderAccessModule", "listFiles", "${q(movies)}, 2"))
    assertEquals(listOf(true, 2), listOf(truncated["truncated"], list(truncated["files"]).size))
    // copyInto returns the new document's URI under the tree. A source path that does not exist
    // rejects with FOLDER_COPY_FAILED.
    val copied = resolve("FolderAccessModule", "copyInto", "${q(movies)}, ${q(source("in.bin"))}, \"copy.bin\", \"\"")
    assertEquals("$movies/document/primary%3AMovies%2Fcopy.bin", copied)
    assertEquals(3000L, File(phone.external, "Movies/copy.bin").length())
    assertEquals("FOLDER_COPY_FAILED", rejection("FolderAccessModule", "copyInto", "${q(movies)}, \"/none\", \"x.bin\", \"\""))
    // release drops the grant, so canWrite turns false.
    resolve("FolderAccessModule", "release", q(movies))
    assertEquals(false, resolve("FolderAccessModule", "canWrite", q(movies)))
  }

  @Test
  fun destinationsAreListedPickedAndChecked() {
    // Exactly one volume is reported, and its byte counts arrive as Doubles.
    val volume = map(list(resolve("StorageDestinationModule", "listMediaStoreVolumes")).single())
    assertEquals(listOf("external_primary", true, true), listOf(volume["volumeName"], volume["primary"], volume["mounted"]))
    assertTrue((volume["freeBytes"] as Double) > 0 && (volume["totalBytes"] as Double) >= (volume["freeBytes"] as Double))
    assertEquals("ready", map(resolve("StorageDestinationModule", "validateDestination", mediaStore))["status"])
    val picked = map(pick("primary:Movies"))
    assertEquals(listOf("saf-tree", "Movies"), listOf(picked["kind"], picked["displayName"]))
    assertEquals("Movies", map(resolve("StorageDestinationModule", "validateDestination", folder))["displayName"])
    // Once the permission is released, the same folder destination rejects with
    // PERMISSION_REVOKED.
    assertEquals(true, resolve("StorageDestinationModule", "releaseTreePermission", q(movies)))
    assertEquals("PERMISSION_REVOKED", rejection("StorageDestinationModule", "validateDestination", folder))
    assertNull(pick("cancel"))
  }

  @Test
  fun filesAreSavedToMediaStoreAndFolders() {
    val clip = source("clip.mp4")
    // An empty mime type with kind video puts the file under Movies/ plus the relative folder. The
    // entry needs finalizePublication with the matching byte count before findPublished locates it
    // by name.
    val saved = map(resolve("StorageDestinationModule", "publishFile", "${q(clip)}, \"clip.mp4\", \"\", \"video\", $mediaStore"))
    assertEquals(listOf("Movies/Mivadex/", true, 3000.0), listOf(saved["relativePath"], saved["requiresFinalization"], saved["bytesWritten"]))
    val uri = saved["uri"] as String
    assertEquals(true, resolve("StorageDestinationModule", "finalizePublication", "${q(uri)}, 3000"))
    assertEquals(mapOf("exists" to true, "size" to 3000.0, "displayName" to "clip.mp4"), map(resolve("StorageDestinationModule", "assetInfo", q(uri))))
    assertEquals(uri, resolve("StorageDestinationModule", "findPublished", "\"clip.mp4\", \"video\", $mediaStore"))
    assertEquals(3000L, File(phone.external, "Movies/Mivadex/clip.mp4").length())
    // After deleteAsset, assetInfo still answers but reports exists false.
    assertEquals(true, resolve("StorageDestinationModule", "deleteAsset", q(uri)))
    assertEquals(false, map(resolve("StorageDestinationModule", "assetInfo", q(uri)))["exists"])

    pick("primary:Movies")
    // Publishing the same name twice into the folder yields clip (1).mp4 for the second file.
    // After deleting it, no entry with that name or containing .part- remains.
    val first = map(resolve("StorageDestinationModule", "publishFile", "${q(clip)}, \"clip.mp4\", \"video/mp4\", \"video\", $folder"))
    val second = map(resolve("StorageDestinationModule", "publishFile", "${q(clip)}, \"clip.mp4\", \"video/mp4\", \"video\", $folder"))
    assertEquals(listOf("clip.mp4", "clip (1).mp4"), listOf(first["displayName"], second["displayName"]))
    assertEquals(second["uri"], resolve("StorageDestinationModule", "findInFolder", "${q(movies)}, \"clip (1).mp4\""))
    assertEquals(first["uri"], resolve("StorageDestinationModule", "findPublished", "\"clip.mp4\", \"video\", $folder"))
    assertEquals(true, resolve("StorageDestinationModule", "deleteAsset", q(second["uri"]!!)))
    assertTrue(File(phone.external, "Movies").list()!!.none { it.startsWith("clip (1)") || ".part-" in it })
  }

  @Test
  fun aBlankVolumeAndAnEmptyFolderAreThePrimaryCollectionRoot() {
    // A blank volume and folder resolve to external_primary, and audio goes to Music/. A second
    // publish of the finalized name collides to root (1).m4a.
    val root = """{"kind":"media-store","volumeName":"","relativeFolder":""}"""
    val publish = "${q(source("root.m4a"))}, \"root.m4a\", \"audio/mp4\", \"audio\", $root"
    val saved = map(resolve("StorageDestinationModule", "publishFile", publish))
    assertEquals(listOf("Music/", "external_primary"), listOf(saved["relativePath"], saved["volumeName"]))
    resolve("StorageDestinationModule", "finalizePublication", "${q(saved["uri"]!!)}, 3000")
    assertEquals(saved["uri"], resolve("StorageDestinationModule", "findPublished", "\"root.m4a\", \"audio\", $root"))
    assertEquals("root (1).m4a", map(resolve("StorageDestinationModule", "publishFile", publish))["displayName"])
  }

  @Test
  fun backendReportsItsErrorCodes() {
    val clip = source("clip.mp4")
    // An unknown volume gives MISSING_VOLUME, and an unknown kind gives INVALID_DESTINATION. The
    // folder destination fails with PERMISSION_REVOKED because no tree has been picked yet in this
    // test, and an empty source gives SOURCE_MISSING.
    assertEquals("MISSING_VOLUME", rejection("StorageDestinationModule", "validateDestination", """{"kind":"media-store","volumeName":"1234-abcd"}"""))
    assertEquals("INVALID_DESTINATION", rejection("StorageDestinationModule", "validateDestination", """{"kind":"usb"}"""))
    assertEquals("PERMISSION_REVOKED", rejection("StorageDestinationModule", "publishFile", "${q(clip)}, \"a.mp4\", \"\", \"video\", $folder"))
    assertEquals("SOURCE_MISSING", rejection("StorageDestinationModule", "publishFile", "${q(source("empty", 0))}, \"a.mp4\", \"\", \"video\", $mediaStore"))
    // A granted document that is not a folder accepts no new files.
    File(phone.external, "Download/file.bin").writeText("x")
    pick("primary:Download/file.bin")
    assertEquals("READ_ONLY", rejection("StorageDestinationModule", "validateDestination", """{"kind":"saf-tree","treeUri":"content://com.android.externalstorage.documents/tree/primary%3ADownload%2Ffile.bin"}"""))
    val uri = map(resolve("StorageDestinationModule", "publishFile", "${q(clip)}, \"b.mp4\", \"\", \"video\", $mediaStore"))["uri"]
    // The 3000 bytes written checked against 2999 give BYTE_COUNT_MISMATCH. A document URI from a
    // tree is not a MediaStore entry and gives INVALID_DESTINATION.
    assertEquals("BYTE_COUNT_MISMATCH", rejection("StorageDestinationModule", "finalizePublication", "${q(uri!!)}, 2999"))
    assertEquals("INVALID_DESTINATION", rejection("StorageDestinationModule", "finalizePublication", "${q("$movies/document/primary%3AMovies")}, 3000"))
  }
}
