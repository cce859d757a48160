/*
 * Tests the media modules on generated files. For FFmpegModule it covers conversion, probing,
 * cancellation, reading MP4 moov boxes and patching durations, file revision keys and listing
 * subtitle tracks. It also covers ImageDecoderModule's header, size and HEIC decoding under EXIF
 * and irot rotation, HeicBitmapDecoder's transform check and orient, and PdfRendererModule's page
 * sizes and rendering. The system ffmpeg builds the media once per JVM process in a temp folder
 * keyed by process id. PDFs are drawn with PDFBox, and JPEGs with EXIF tags are written through
 * Bitmap and ExifInterface.
 */
package com.mivadex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.mivadex.host.Bridge
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer

class MediaTest : AppTest() {
  companion object {
    /**
     * Keying the folder by process id keeps parallel test processes apart and lets the classes run
     * in one process share the files.
     */
    private val media = File(System.getProperty("java.io.tmpdir"), "mivadex-media-${ProcessHandle.current().pid()}")

    @BeforeClass
    @JvmStatic
    fun makeMedia() {
      // subs.mkv is built last, and run throws on any non-zero exit, so its presence means every
      // earlier file was made.
      if (File(media, "subs.mkv").exists()) return
      media.mkdirs()
      File(media, "en.srt").writeText("1\n00:00:00,000 --> 00:00:01,000\nHello\n")
      File(media, "es.srt").writeText("1\n00:00:00,000 --> 00:00:01,000\nHola\n")
      val ffmpeg = arrayOf("ffmpeg", "-v", "error", "-y")
      // A one-second sine tone, then a one-second 64×48 test pattern at 10 fps in yuv420p.
      run(*ffmpeg, "-f", "lavfi", "-i", "sine=duration=1", "$media/tone.wav")
      run(*ffmpeg, "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p", "$media/clip.mp4")
      // This is a fragmented copy with an empty moov, which the moov reader is expected to reject.
      run(*ffmpeg, "-i", "$media/clip.mp4", "-movflags", "frag_keyframe+empty_moov", "-c", "copy", "$media/frag.mp4")
      // The clip's video plus the two SRT files become subtitle tracks tagged eng and spa, giving
      // the three streams that track expects.
      run(*ffmpeg, "-i", "$media/clip.mp4", "-i", "$media/en.srt", "-i", "$media/es.srt", "-map", "0", "-map", "1", "-map", "2",
        "-c", "copy", "-c:s", "srt", "-metadata:s:s:0", "language=eng", "-metadata:s:s:1", "language=spa", "$media/subs.mkv")
    }
  }

  private fun track(source: File, id: String): List<String> {
    val json = JSONObject(resolve("FFmpegModule", "inspectSubtitleTracks", "${q(source)}, ${q(id)}") as String)
    val streams = json.getJSONArray("streams")
    // Every listing carries a 64-character revision string.
    assertEquals(64, json.getString("revision").length)
    // optString gives "" when the tags have no language, hence the entry "video:".
    return (0 until streams.length()).map { streams.getJSONObject(it).let { s -> s.getString("codec_type") + ":" + s.getJSONObject("tags").optString("language") } }
  }

  @Test
  fun ffmpegConvertsProbesAndRejects() {
    val mp3 = File(cache, "tone.mp3")
    // execute resolves with FFmpeg's log text, which names the mp3 output.
    assertTrue((resolve("FFmpegModule", "execute", "${q("-y -i '$media/tone.wav' '$mp3'")}, \"e1\"") as String).contains("Output #0, mp3"))
    assertTrue(mp3.length() > 0)
    assertTrue((resolve("FFmpegModule", "probe", "${q("-i $media/clip.mp4")}, \"p1\"") as String).contains("Video: h264"))
    assertEquals("ffmpeg_error", rejection("FFmpegModule", "execute", "${q("-i $media/none.wav $cache/x.mp3")}, \"e2\""))
    // An unbalanced quote in the command is rejected as bad arguments rather than as an FFmpeg
    // failure.
    assertEquals("ffmpeg_arguments", rejection("FFmpegModule", "execute", "\"-i 'open\", \"e3\""))
  }

  /**
   * -re reads the input at its own rate, so 60 s of tone takes about a minute. invoke returns the
   * call without waiting for it to settle.
   */
  private fun longConversion(id: String) = Bridge.invoke(
    phone.module("FFmpegModule"), "execute",
    "${q("-y -re -f lavfi -i sine=duration=60 $cache/$id.mp3")}, ${q(id)}",
  )!!

  @Test
  fun ffmpegRunsAreCancelledOneOrAll() {
    val one = longConversion("l1")
    val two = longConversion("l2")
    val three = longConversion("l3")
    // The pause lets all three runs start before any cancel.
    phone.waitFor(700)
    resolve("FFmpegModule", "cancel", "\"l1\"")
    phone.waitFor(5000) { one.settled != null }
    assertEquals("ffmpeg_cancelled", one.settled?.code)
    // Cancelling l1 leaves the other runs pending.
    assertNull(two.settled)
    resolve("FFmpegModule", "cancelAll")
    phone.waitFor(5000) { two.settled != null && three.settled != null }
    assertEquals(listOf("ffmpeg_cancelled", "ffmpeg_cancelled"), listOf(two.settled?.code, three.settled?.code))
  }

  private fun moov(path: File) = resolve("FFmpegModule", "readMp4Moov", q(path))?.let { Base64.decode(it as String, 0) }

  // mvhd's duration, and each tkhd's, for version-0 boxes: offsets inside the moov payload.
  private fun durationWords(moov: ByteArray): List<Int> {
    // ISO-8859-1 maps each byte to one char, so the regex match positions are byte offsets.
    val text = String(moov, Charsets.ISO_8859_1)
    // The payload begins with the mvhd box. A version-0 mvhd puts its duration at 24: an 8-byte
    // box header, then 4 bytes each of version and flags, creation time, modification time and
    // timescale. Each "tkhd" match is the box type, so the box starts 4 bytes earlier, and a
    // version-0 tkhd's duration sits 28 bytes into it.
    return listOf(24) + Regex("tkhd").findAll(text).map { it.range.first - 4 + 28 }.toList()
  }

  /**
   * Reads a big-endian 32-bit word as an unsigned value.
   */
  private fun word(bytes: ByteArray, at: Int) = ByteBuffer.wrap(bytes, at, 4).int.toLong() and 0xFFFFFFFFL

  @Test
  fun mp4HeaderIsReadAndItsTimelinePatched() {
    val file = File(cache, "clip.mp4").apply { writeBytes(File(media, "clip.mp4").readBytes()) }
    val before = moov(file)!!
    assertEquals("mvhd", String(before, 4, 4))
    val offsets = durationWords(before)
    assertEquals(2, offsets.size)
    // A third word, 8 bytes before the tkhd duration, is patched as well. expected holds each
    // word's current value.
    val words = offsets + listOf(offsets[1] - 8)
    val expected = words.map { word(before, it) }
    assertEquals(
      true,
      resolve("FFmpegModule", "patchMp4Timeline", "${q(file)}, ${Bridge.json(words)}, ${Bridge.json(expected)}, 4000"),
    )
    val after = moov(file)!!
    assertEquals(words.map { 4000L }, words.map { word(after, it) })
    // Exactly the bytes outside the patched words are unchanged, so nothing else moved and the
    // moov kept its size.
    assertEquals(before.size - words.size * 4, before.indices.count { i -> words.none { i in it until it + 4 } && before[i] == after[i] })
    // Reading 4 bytes at file offset 4 gives the first box's type.
    assertEquals("ftyp", String(Base64.decode(resolve("FFmpegModule", "readMp4Ranges", "${q(file)}, [4], 4") as String, 0)))
  }

  @Test
  fun mp4ReadersAndPatcherRefuseMalformedFragmentedAndStaleInput() {
    val file = File(cache, "clip.mp4").apply { writeBytes(File(media, "clip.mp4").readBytes()) }
    val words = durationWords(moov(file)!!)
    val original = file.readBytes()
    // Expected values that don't match the file must make the whole patch fail.
    val stale = words.map { 1L } + 1L
    val three = words + (words[1] - 8)
    assertEquals(false, resolve("FFmpegModule", "patchMp4Timeline", "${q(file)}, ${Bridge.json(three)}, ${Bridge.json(stale)}, 4000"))
    // The calls that follow must be refused: a repeated offset, and a new value of 0. The check
    // after them shows the file was left byte for byte unchanged.
    assertEquals(false, resolve("FFmpegModule", "patchMp4Timeline", "${q(file)}, ${Bridge.json(listOf(24, 24, 24))}, [0, 0, 0], 4000"))
    assertEquals(false, resolve("FFmpegModule", "patchMp4Timeline", "${q(file)}, ${Bridge.json(three)}, [0, 0, 0], 0"))
    assertArrayEquals(original, file.readBytes())
    assertNull(moov(File(media, "frag.mp4")))
    // With the last 3 bytes cut off, the moov can't be read and the patch is refused.
    val truncated = File(cache, "cut.mp4").apply { writeBytes(original.copyOf(original.size - 3)) }
    assertNull(moov(truncated))
    assertEquals(false, resolve("FFmpegModule", "patchMp4Timeline", "${q(truncated)}, ${Bridge.json(three)}, [0, 0, 0], 4000"))
    // A range that runs past the end of the file, or an offset that is not a whole number, gives
    // null.
    assertNull(resolve("FFmpegModule", "readMp4Ranges", "${q(file)}, [${original.size - 2}], 4"))
    assertNull(resolve("FFmpegModule", "readMp4Ranges", "${q(file)}, [0.5], 4"))
  }

  @Test
  fun fileRevisionKeysFollowTheFile() {
    val file = File(cache, "sub.srt").apply { writeText("one") }
    val first = resolve("FFmpegModule", "previewFileRevision", q(file)) as String
    assertEquals(first, resolve("FFmpegModule", "subtitleFileRevision", q(file)))
    // The key starts with device, inode and size fields separated by colons; size is 3 for "one".
    val (dev, inode, size) = first.split(':')
    assertTrue(dev.toLong() != 0L && inode.toLong() != 0L && size == "3")
    Thread.sleep(10)
    // The new text changes the size from 3 to 5, so the key must change too.
    file.writeText("three")
    assertNotEquals(first, resolve("FFmpegModule", "previewFileRevision", q(file)))
    assertNotEquals(first, resolve("FFmpegModule", "subtitleFileRevision", q(file)))
    // A missing file has no revision key.
    assertNull(resolve("FFmpegModule", "previewFileRevision", q(File(cache, "none"))))
  }

  @Test
  fun subtitleTracksAreListedInPlaceAndFromCopies() {
    val expected = listOf("video:", "subtitle:eng", "subtitle:spa")
    // The same tracks must come back whether the file sits in the outside temp folder or is a copy
    // in the cache.
    assertEquals(expected, track(File(media, "subs.mkv"), "outside"))
    val inCache = File(cache, "subs.mkv").apply { writeBytes(File(media, "subs.mkv").readBytes()) }
    assertEquals(expected, track(inCache, "inside"))
    assertEquals("SUBTITLE_PROBE_FAILED", rejection("FFmpegModule", "inspectSubtitleTracks", "${q(File(cache, "none.mkv"))}, \"x\""))
  }

  @Test
  fun subtitleInspectionRefusesBusyAndDuplicateIds() {
    // Reading a FIFO blocks until a writer comes, so the jobs stay running.
    val fifo = File(media, "fifo-${System.nanoTime()}")
    // mkfifo is the system command; opening the FIFO for reading blocks, so the probes stay busy.
    run("mkfifo", fifo.path)
    val module = phone.module("FFmpegModule")
    val job = { n: Int -> Bridge.invoke(module, "inspectSubtitleTracks", "${q(fifo)}, \"job$n\"")!! }
    val running = mutableListOf(job(1))
    // An id that is already running is refused while it runs.
    assertEquals("INVALID_SUBTITLE_SELECTION", rejection("FFmpegModule", "inspectSubtitleTracks", "${q(fifo)}, \"job1\""))
    running += (2..4).map(job)
    // After four probes are running, the test expects a fifth to be turned away as busy.
    assertEquals("SUBTITLE_PROBE_BUSY", rejection("FFmpegModule", "inspectSubtitleTracks", "${q(fifo)}, \"job5\""))
    resolve("FFmpegModule", "cancelAll")
    // Opening the FIFO for writing releases readers blocked in open. The threads are daemons so a
    // writer that stays blocked can't keep the JVM alive.
    repeat(2) { Thread { runCatching { fifo.outputStream().close() } }.apply { isDaemon = true }.start() }
    phone.waitFor(5000) { running.all { it.settled != null } }
    // Each of the four probes ends as cancelled, not as failed.
    assertEquals(List(4) { "SUBTITLE_PROBE_CANCELLED" }, running.map { it.settled?.code })
    assertEquals("SUBTITLE_PROBE_BUSY", rejection("FFmpegModule", "inspectSubtitleTracks", "${q(fifo)}, \" \""))
  }

  private fun jpegTurned(width: Int, height: Int): File {
    val file = File(cache, "turned.jpg")
    // Writes a plain w×h JPEG, then tags it with EXIF rotate 90. The reported size should swap, so
    // 64×32 becomes 32×64.
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
    return file
  }

  @Test
  fun imageHeaderAndDimensionsFollowExifRotation() {
    val png = File(cache, "a.png")
    png.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // readAlphaHeader must return this small PNG's bytes in full as Base64.
    assertArrayEquals(png.readBytes(), Base64.decode(resolve("ImageDecoderModule", "readAlphaHeader", q(png)) as String, 0))
    assertEquals(mapOf("width" to 40, "height" to 20), map(resolve("ImageDecoderModule", "readDimensions", q(png))))
    assertEquals(mapOf("width" to 32, "height" to 64), map(resolve("ImageDecoderModule", "readDimensions", q(jpegTurned(64, 32)))))
    // A missing image is rejected by readDimensions but gives null from readAlphaHeader.
    assertEquals("convert_resource_limit", rejection("ImageDecoderModule", "readDimensions", q(File(cache, "none.png"))))
    assertNull(resolve("ImageDecoderModule", "readAlphaHeader", q(File(cache, "absent.png"))))
  }

  private fun resource(name: String) = File(cache, name).apply { writeBytes(File("src/test/resources/$name").readBytes()) }

  @Test
  fun heicPhotoBecomesAnUprightPng() {
    // 64x32 photos of red, green, blue and yellow quarters whose EXIF turns them clockwise; the second
    // also has an irot that the codec applies, so its EXIF must not turn it again.
    for (name in listOf("exif-turned.heic", "irot-and-exif.heic")) {
      val png = File(cache, "out/$name.png").apply { parentFile!!.mkdirs() }
      assertEquals(png.path, resolve("ImageDecoderModule", "decodeToPng", "${q(resource(name))}, ${q(png)}"))
      val image = BitmapFactory.decodeFile(png.path)
      // Blue, from the lower left, is now at the top left, and red at the top right.
      val corners = listOf(image.getPixel(4, 4), image.getPixel(28, 4)).map { it and 0x808080 }
      // Each image must come out upright at 32×64 with the expected corner colours.
      assertEquals(name, listOf(32, 64, 0x000080, 0x800000), listOf(image.width, image.height) + corners)
    }
    assertEquals(mapOf("width" to 32, "height" to 64), map(resolve("ImageDecoderModule", "readDimensions", q(resource("exif-turned.heic")))))
    assertEquals("heic_decode_error", rejection("ImageDecoderModule", "decodeToPng", "${q(File(cache, "none.heic"))}, ${q(File(cache, "none.png"))}"))
  }

  @Test
  fun heifTransformsAreFoundAndExifOrientationApplied() {
    assertTrue(HeicBitmapDecoder.hasPrimaryTransform(resource("turned.heic")))
    assertFalse(HeicBitmapDecoder.hasPrimaryTransform(resource("wide.heic")))
    // Thirty-two zero bytes, which hold no HEIF boxes, must also report a transform.
    assertTrue(HeicBitmapDecoder.hasPrimaryTransform(File(cache, "plain.bin").apply { writeBytes(ByteArray(32)) }))
    val wide = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED); setPixel(1, 0, Color.BLUE) }
    // A clockwise quarter turn makes the 2×1 row a 1×2 column, with the left pixel (red) on top.
    val turned = HeicBitmapDecoder.orient(wide, ExifInterface.ORIENTATION_ROTATE_90)
    assertEquals(listOf(1, 2, Color.RED, Color.BLUE), listOf(turned.width, turned.height, turned.getPixel(0, 0), turned.getPixel(0, 1)))
    // A horizontal flip swaps left and right, and ORIENTATION_NORMAL returns the same bitmap
    // instance.
    val mirrored = HeicBitmapDecoder.orient(wide, ExifInterface.ORIENTATION_FLIP_HORIZONTAL)
    assertEquals(listOf(Color.BLUE, Color.RED), listOf(mirrored.getPixel(0, 0), mirrored.getPixel(1, 0)))
    assertTrue(HeicBitmapDecoder.orient(wide, ExifInterface.ORIENTATION_NORMAL) === wide)
  }

  @Test
  fun pdfPagesAreMeasuredAndRendered() {
    val pdf = File(cache, "two.pdf")
    PDDocument().use { document ->
      for ((w, h) in listOf(200f to 100f, 100f to 300f)) {
        // Each page gets a 50×50 filled square. PDF y grows upward, so y = h − 50 puts the square
        // at the top left.
        val page = PDPage(PDRectangle(w, h)).also(document::addPage)
        PDPageContentStream(document, page).use { it.addRect(0f, h - 50f, 50f, 50f); it.fill() }
      }
      document.save(pdf)
    }
    val info = map(resolve("PdfRendererModule", "getInfo", q(pdf)))
    assertEquals(2, info["pageCount"])
    // Page sizes come back in PDF points, in page order.
    assertEquals(listOf(mapOf("width" to 200, "height" to 100), mapOf("width" to 100, "height" to 300)), list(info["pages"]).map { (it as ReadableMap).toHashMap() })
    // Page numbers start at 1. Rendering page 2 (100×300) at width 200 doubles it to 200×600, so
    // the square covers 0–100 on both axes: (50,50) is black, while (150,50) and (50,300) are
    // white.
    val image = BitmapFactory.decodeFile(resolve("PdfRendererModule", "renderPage", "${q(pdf)}, 2, 200") as String)
    assertEquals(listOf(200, 600), listOf(image.width, image.height))
    assertEquals(listOf(Color.BLACK, Color.WHITE, Color.WHITE), listOf(image.getPixel(50, 50), image.getPixel(150, 50), image.getPixel(50, 300)))
    assertTrue((resolve("PdfRendererModule", "renderPageWith", "${q(pdf)}, 1, 100, \"jpeg\", 80") as String).endsWith(".jpg"))
    // With two pages, page 3 is out of range.
    assertEquals("pdf_page_oob", rejection("PdfRendererModule", "renderPage", "${q(pdf)}, 3, 100"))
    assertEquals("pdf_info_error", rejection("PdfRendererModule", "getInfo", q(File(cache, "none.pdf"))))
  }
}
