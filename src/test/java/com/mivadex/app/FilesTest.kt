package com.mivadex.app

import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class FilesTest : AppTest() {

  /**
   * Writes into filesDir and replaces any earlier file of that name.
   */
  private fun file(name: String, bytes: ByteArray) = File(files, name).apply { writeBytes(bytes) }

  @Test
  fun finishedFileIsPublishedToDownloads() {
    val source = file("clip.mp4", mp4Header + ByteArray(5000) { it.toByte() })
    // prepare resolves a value that commit and later getDownloadPublication must both return for
    // the same token.
    val prepared = resolve("FileOpsModule", "prepareDownloadPublication", "${q(source)}, \"clip.mp4\", \"tok1\"")
    assertEquals(prepared, resolve("FileOpsModule", "commitDownloadPublication", q("tok1")))
    assertEquals(prepared, resolve("FileOpsModule", "getDownloadPublication", q("tok1")))
    // The published copy must appear in the app's folder under Download with the source's exact
    // bytes.
    val public = File(phone.external, "Download/9xconvert/clip.mp4")
    assertArrayEquals(source.readBytes(), public.readBytes())

    resolve("FileOpsModule", "prepareDownloadPublication", "${q(source)}, \"other.mp4\", \"tok2\"")
    resolve("FileOpsModule", "cancelDownloadPublication", q("tok2"))
    // A cancelled token has no publication, and no file appears under its target name.
    assertEquals(null, resolve("FileOpsModule", "getDownloadPublication", q("tok2")))
    assertFalse(File(phone.external, "Download/9xconvert/other.mp4").exists())
    // A source under /etc is refused at the prepare step.
    assertEquals("DOWNLOAD_PUBLIC_PREPARE", rejection("FileOpsModule", "prepareDownloadPublication", "\"/etc/hostname\", \"h\", \"tok3\""))
  }

  @Test
  fun outputsAreChecked() {
    val mp4 = file("out.mp4", mp4Header + ByteArray(100))
    // The file is 24 + 100 = 124 bytes long, so copyOf(64) keeps its first 64 bytes, which is what
    // outputFileHeader must return in Base64.
    assertArrayEquals(mp4.readBytes().copyOf(64), Base64.decode(resolve("FileOpsModule", "outputFileHeader", q(mp4)) as String, 0))
    assertEquals(true, map(resolve("FileOpsModule", "inspectMediaFile", "${q(mp4)}, \"video/mp4\""))["recognizedMedia"])
    val html = file("page.mp4", "<!doctype html><html></html>".toByteArray())
    val page = map(resolve("FileOpsModule", "inspectMediaFile", "${q(html)}, null"))
    // An HTML file named .mp4 with no MIME type must be reported as unrecognized media, an invalid
    // payload and HTML.
    assertEquals(listOf(false, true, true), listOf(page["recognizedMedia"], page["invalidPayload"], page["looksLikeHtml"]))
    // The archive holds exactly the members a and b, matching the expected list.
    assertEquals(true, resolve("FileOpsModule", "validateOutputZip", "${q(zip("good.zip", "a", "b"))}, [\"a\", \"b\"]"))
  }

  private fun zip(name: String, vararg entries: String, corrupt: Boolean = false) = File(files, name).apply {
    // STORED entries need their size and CRC set before the data is written, and ZipOutputStream
    // checks both against the bytes that follow.
    ZipOutputStream(outputStream()).use { out ->
      entries.forEach { entry ->
        val data = "data-${entry.uppercase()}".toByteArray()
        // Stored, so the member's bytes stand in the archive as they are.
        out.putNextEntry(ZipEntry(entry).apply { method = ZipEntry.STORED; size = data.size.toLong(); crc = CRC32().apply { update(data) }.value })
        out.write(data)
        out.closeEntry()
      }
    }
    // ISO-8859-1 maps each byte to one char and back, so the replace changes only a's stored bytes
    // from "data-A" to "data-Z". The recorded CRC stays the same, so member a no longer matches
    // it.
    if (corrupt) writeBytes(String(readBytes(), Charsets.ISO_8859_1).replace("data-A", "data-Z").toByteArray(Charsets.ISO_8859_1))
  }

  /** Renames every member "b" to "a" in the local and central headers, which java.util.zip will not write. */
  private fun duplicate(source: File) = File(files, "dup.zip").apply {
    // It scans for "PK" followed by 3,4 or 1,2. A local header's name starts 30 bytes in and a
    // central directory entry's name 46 bytes in, so for one-letter names, changing that byte
    // renames the member.
    val bytes = source.readBytes()
    for (i in 0 until bytes.size - 4) {
      if (bytes[i] != 'P'.code.toByte() || bytes[i + 1] != 'K'.code.toByte()) continue
      val name = when (bytes[i + 2].toInt() to bytes[i + 3].toInt()) { 3 to 4 -> i + 30; 1 to 2 -> i + 46; else -> continue }
      if (bytes[name] == 'b'.code.toByte()) bytes[name] = 'a'.code.toByte()
    }
    writeBytes(bytes)
  }

  @Test
  fun outputZipRejectsMissingExtraDuplicateAndCorruptMembers() {
    // Each archive fails in one way: a missing member, an extra member, two members both named a,
    // a CRC mismatch, or an expected list that names a twice.
    for ((archive, names) in listOf(
      zip("missing.zip", "a") to "[\"a\", \"b\"]",
      zip("extra.zip", "a", "b", "c") to "[\"a\", \"b\"]",
      duplicate(zip("d.zip", "a", "b")) to "[\"a\"]",
      zip("corrupt.zip", "a", "b", corrupt = true) to "[\"a\", \"b\"]",
      zip("names.zip", "a") to "[\"a\", \"a\"]",
    )) assertEquals(archive.name, "OUTPUT_ZIP_ERROR", rejection("FileOpsModule", "validateOutputZip", "${q(archive)}, $names"))
  }

  @Test
  fun fileUtilitiesCopyConcatCheckAndDelete() {
    val a = file("a.bin", "aaa".toByteArray())
    val b = file("b.bin", "bbb".toByteArray())
    val ab = File(cache, "out/ab.bin")
    // concatFiles resolves the output path, and the output holds the inputs in list order.
    assertEquals(ab.path, resolve("FileOpsModule", "concatFiles", "${q(ab)}, [${q(a)}, ${q(b)}]"))
    assertEquals("aaabbb", ab.readText())
    // A missing input rejects the whole concatenation.
    assertEquals("CONCAT_ERROR", rejection("FileOpsModule", "concatFiles", "${q(ab)}, [${q(a)}, ${q(File(files, "none"))}]"))

    val copy = File(files, "copy.bin")
    assertEquals(copy.path, resolve("FileOpsModule", "copyFileAtomic", "${q(a)}, ${q("file://$copy")}"))
    assertEquals(copy.path, resolve("FileOpsModule", "copyFileAtomic", "${q(b)}, ${q(copy)}"))
    assertEquals("bbb", copy.readText())
    // No leftover temporary file named after the target may stay beside it once the copy ends.
    assertEquals(listOf("copy.bin"), files.list()!!.filter { it.contains("copy") })
    // A media-store content URI is refused as a copy destination.
    assertEquals("ATOMIC_COPY_ERROR", rejection("FileOpsModule", "copyFileAtomic", "${q(a)}, \"content://media/external/downloads/1\""))

    assertEquals(true, resolve("FileOpsModule", "uriExists", q(copy)))
    assertEquals(true, resolve("FileOpsModule", "deleteUri", q("file://$copy")))
    assertEquals(false, resolve("FileOpsModule", "uriExists", q(copy)))
    assertEquals(false, resolve("FileOpsModule", "deleteUri", q(copy)))
  }

  @Test
  fun copiesAndChecksContentUris() {
    File(phone.external, "Download/shared.bin").writeText("shared")
    // %3A and %2F encode ':' and '/', so the document id points at the Download/shared.bin file
    // written just above.
    val document = "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fshared.bin"
    val copy = File(files, "from-content.bin")
    resolve("FileOpsModule", "copyFileAtomic", "${q(document)}, ${q(copy)}")
    assertEquals("shared", copy.readText())
    assertEquals(true, resolve("FileOpsModule", "uriExists", q(document)))
    assertEquals(true, resolve("FileOpsModule", "deleteUri", q(document)))
    assertEquals(false, resolve("FileOpsModule", "uriExists", q(document)))
    assertEquals(false, resolve("FileOpsModule", "deleteUri", q(document)))
  }

  private val keyHex = "000102030405060708090a0b0c0d0e0f"
  private val ivHex = "0f0e0d0c0b0a09080706050403020100"

  /**
   * PKCS5 padding fills the text out to a multiple of 16 bytes, so the 15-byte "segment payload"
   * becomes 16 bytes of ciphertext.
   */
  private fun encrypted(text: String) = file("seg.ts.enc", Cipher.getInstance("AES/CBC/PKCS5Padding").run {
    init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(keyHex), "AES"), IvParameterSpec(hex(ivHex)))
    doFinal(text.toByteArray())
  })

  /**
   * Reads exactly 16 bytes from the first 32 hex digits; shorter input throws.
   */
  private fun hex(value: String) = ByteArray(16) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

  @Test
  fun aesSegmentsAreDecrypted() {
    val out = File(cache, "seg.ts")
    resolve("FileOpsModule", "decryptAes128Cbc", "${q(encrypted("segment payload"))}, ${q(out)}, ${q(keyHex)}, ${q(ivHex)}")
    assertEquals("segment payload", out.readText())
  }

  @Test
  fun decryptionRejectsBadKeysAndWrongKeys() {
    val source = encrypted("segment payload " + "x".repeat(100))
    val out = File(cache, "seg.ts")
    // The three rejections cover a key that is too short, a key with characters that are not hex,
    // and a well-formed key that differs from the one used to encrypt.
    assertEquals("DECRYPT_ERROR", rejection("FileOpsModule", "decryptAes128Cbc", "${q(source)}, ${q(out)}, \"0011\", ${q(ivHex)}"))
    assertEquals("DECRYPT_ERROR", rejection("FileOpsModule", "decryptAes128Cbc", "${q(source)}, ${q(out)}, ${q(keyHex.replace('0', 'z'))}, ${q(ivHex)}"))
    assertEquals("DECRYPT_ERROR", rejection("FileOpsModule", "decryptAes128Cbc", "${q(source)}, ${q(out)}, ${q(ivHex)}, ${q(ivHex)}"))
    // Whatever the failed runs left in out is shorter than the ciphertext, so no full plaintext
    // was written.
    assertTrue(out.length() < source.length())
  }
}
