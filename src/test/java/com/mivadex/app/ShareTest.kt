/*
 * Checks the share intake and share shortcut modules against intents replayed through the host. It
 * covers shared text, single and multiple streams, file and content URIs, copying a content URI to
 * a path, and publishing shortcut presets. A fake sender provider supplies a display name holding
 * path segments and a control character, so the test can see how the name is rewritten and where
 * the copy lands. After each host.intent, the module getters are read back through the shared
 * helper.
 */
package com.mivadex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class ShareTest : AppTest() {
  /** A sender's provider that names its file with a path and control characters. */
  class SenderProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row whatever the projection, with size 5 to match the five bytes
     * openFile writes.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf("../../dir/evil\u0001name", 5L)) }
    override fun getType(uri: Uri) = "text/plain"
    /**
     * Each call rewrites the cache file and opens it read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(File(context!!.cacheDir, "sender.txt").apply { writeText("hello") }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  }

  /**
   * A document URI whose percent-encoded id is primary:Download/clip.mp4.
   */
  private val document = "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fclip.mp4"

  /**
   * These getters answer through a callback rather than a promise. This asserts that kind and
   * unwraps the value, which may be null.
   */
  private fun shared(method: String) = call("ShareMenuModule", method, "").let { assertEquals("callback", it?.kind); it!!.value }

  @Test
  fun sharedTextAndFilesReachJs() {
    // The shared document URI points at this file under emulated external storage, so its 1234
    // bytes appear in the result.
    File(phone.external, "Download/clip.mp4").writeBytes(ByteArray(1234))
    phone.command("""host.intent {"action":"android.intent.action.SEND","type":"text/plain","extras":{"android.intent.extra.TEXT":"https://example.com/v"}}""")
    assertEquals("https://example.com/v", shared("getSharedText"))
    // After clearSharedText, the text getter returns "" rather than null.
    call("ShareMenuModule", "clearSharedText", "")
    assertEquals("", shared("getSharedText"))

    phone.command("""host.intent {"action":"android.intent.action.SEND","type":"video/mp4","extras":{"android.intent.extra.STREAM":"$document"}}""")
    // The size comes back as the Double 1234.0, and filePath names a local file of the same
    // length.
    val file = map(shared("getSharedFile"))
    assertEquals(listOf("clip.mp4", 1234.0, "video/mp4", "video"), listOf(file["fileName"], file["fileSize"], file["type"], file["fileType"]))
    assertEquals(1234L, File(file["filePath"] as String).length())

    File(phone.external, "Download/notes.srt").writeText("1\n")
    phone.command("""host.intent {"action":"android.intent.action.SEND_MULTIPLE","type":"*/*","extras":{"android.intent.extra.STREAM":["$document","content://com.android.externalstorage.documents/document/primary%3ADownload%2Fnotes.srt"]}}""")
    // Each stream in a SEND_MULTIPLE with a wildcard type gets its own fileType. After
    // clearSharedFiles the getter returns null, not an empty list.
    assertEquals(listOf("video", "subtitle"), list(shared("getSharedFiles")).map { map(it)["fileType"] })
    call("ShareMenuModule", "clearSharedFiles", "")
    assertNull(shared("getSharedFiles"))

    val copy = File(cache, "copies/clip.mp4")
    // copyContentUriToFile resolves with the destination path it was given.
    assertEquals(copy.path, resolve("ShareMenuModule", "copyContentUriToFile", "${q(document)}, ${q(copy)}"))
    assertEquals(1234L, copy.length())
  }

  @Test
  fun sharesInsideAppDataAreRefusedAndNamesMadeSafe() {
    val private = File(files, "secret.txt").apply { writeText("secret") }
    phone.command("""host.intent {"action":"android.intent.action.VIEW","data":"file://$private"}""")
    assertNull(shared("getSharedFile"))
    phone.command("""host.intent {"action":"android.intent.action.VIEW","data":"file://${files.parentFile}"}""")
    assertNull(shared("getSharedFile"))

    Robolectric.setupContentProvider(SenderProvider::class.java, "sender.example")
    phone.command("""host.intent {"action":"android.intent.action.SEND","type":"text/plain","extras":{"android.intent.extra.STREAM":"content://sender.example/item"}}""")
    val file = map(shared("getSharedFile"))
    assertEquals(listOf("evil_name.txt", "document"), listOf(file["fileName"], file["fileType"]))
    assertTrue((file["filePath"] as String).startsWith(cache.path + "/shared_"))
    // A SEND with only a stream leaves the shared text empty.
    assertEquals("", shared("getSharedText"))
    // A content URI with an unknown authority rejects with copy_content_uri_failed.
    assertEquals("copy_content_uri_failed", rejection("ShareMenuModule", "copyContentUriToFile", "\"content://nobody.example/none\", ${q(File(cache, "x"))}"))
  }

  @Test
  fun shareShortcutsArePublishedAndTheirPresetConsumedOnce() {
    // Entries without an id are skipped, and a missing label falls back to the id. Each shortcut
    // is published as preset:<id> with the share-preset category.
    call("ShareShortcuts", "publish", """[{"id":"mp3","label":"To MP3"},{"label":"no id"},{"id":"mp4","label":"To MP4"},{"id":"gif"}]""")
    phone.command("host.shortcuts")
    assertEquals(
      setOf("preset:mp3 \"To MP3\"", "preset:mp4 \"To MP4\"", "preset:gif \"gif\""),
      shown.filter { it.startsWith("shortcut ") }.map { it.removePrefix("shortcut ").substringBefore(" categories") }.toSet(),
    )
    assertTrue(shown.filter { it.startsWith("shortcut ") }.all { "categories=[\"com.mivadex.category.SHARE_PRESET\"]" in it })
    // A VIEW intent carrying the preset extra yields mp3 once for source "shortcut". A SEND whose
    // shortcut ID extra is preset:mp4 yields mp4 once for source "share", and each read clears the
    // value.
    phone.command("""host.intent {"action":"android.intent.action.VIEW","extras":{"ninexPreset":"mp3"}}""")
    assertEquals("mp3", resolve("ShareShortcuts", "consumeLaunchPreset", "\"shortcut\""))
    assertNull(resolve("ShareShortcuts", "consumeLaunchPreset", "\"shortcut\""))
    phone.command("""host.intent {"action":"android.intent.action.SEND","type":"text/plain","extras":{"android.intent.extra.shortcut.ID":"preset:mp4"}}""")
    assertEquals("mp4", resolve("ShareShortcuts", "consumeLaunchPreset", "\"share\""))
    assertNull(resolve("ShareShortcuts", "consumeLaunchPreset", "\"share\""))
    call("ShareShortcuts", "moveTaskToBack", "")
    assertTrue(shown.contains("task moved to back"))
  }
}
