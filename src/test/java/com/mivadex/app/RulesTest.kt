/*
 * Unit-tests the pure policy helpers behind the app's jobs, calling them directly without the
 * device harness. The rules covered are shell-like splitting of ffmpeg arguments, media payload
 * inspection and length checks, external-browser URL rules, publication source checks, storage
 * name cleaning, preview revision strings, the conversion start guard and service teardown order.
 * Each test feeds chosen inputs and near misses into one helper object. It then checks the return
 * value or the exception.
 */
package com.mivadex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** The rules the jobs rest on, each group through the first commit's own functions. */
class RulesTest {
  @Test
  fun ffmpegArgumentsAreSplitLikeAShell() {
    // Double and single quotes group words, and runs of spaces separate arguments. Inside double
    // quotes a backslash escapes a quote or a backslash. An empty pair of quotes yields an empty
    // argument, and a single quote inside double quotes stays literal.
    assertArrayEquals(arrayOf("-i", "a b.mp4", "-vf", "scale=1:2", "x\"y", "c\\d", "", "it's"),
      FfmpegArguments.parse("""-i "a b.mp4"  -vf 'scale=1:2' "x\"y" "c\\d" "" "it's""""))
    // Outside quotes a backslash stays as written, and single quotes inside double quotes are
    // kept.
    assertArrayEquals(arrayOf("a\\b", "'q'"), FfmpegArguments.parse("""a\b "'q'""""))
    // An unterminated quote and a NUL character both throw, while blank input gives an empty
    // array.
    assertThrows(IllegalArgumentException::class.java) { FfmpegArguments.parse("-i 'open") }
    assertThrows(IllegalArgumentException::class.java) { FfmpegArguments.parse("-i a\u0000b") }
    assertEquals(0, FfmpegArguments.parse("   ").size)
  }

  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
  private fun ascii(text: String) = text.toByteArray(Charsets.ISO_8859_1)

  /**
   * Builds packets of 188 bytes, each with byte 0 set to 0x47 and byte 3 set to 0x10, the rest
   * zero. For example, ts(2) is 376 bytes.
   */
  private fun ts(packets: Int) = ByteArray(188 * packets).also { b -> repeat(packets) { b[it * 188] = 0x47; b[it * 188 + 3] = 0x10 } }
  /**
   * Copies header to each multiple of length and leaves the gaps zero. For example, frames(h, 16,
   * 3) is 48 bytes with h at offsets 0, 16 and 32.
   */
  private fun frames(header: ByteArray, length: Int, count: Int) = ByteArray(length * count).also { b -> repeat(count) { header.copyInto(b, it * length) } }

  @Test
  fun mediaSignaturesAgainstNearMisses() {
    // Each pair holds bytes that must be recognised as media, then a near miss that differs in a
    // count or a few bytes and must not be. For example, four packets pass where three fail, and
    // the index in the message identifies the failing pair.
    val pairs = listOf(
      ts(4) to ts(3),
      frames(bytes(0xFF, 0xF1, 0x50, 0x80, 0x02, 0x1F, 0xFC), 16, 3) to frames(bytes(0xFF, 0xF1, 0x7C, 0x80, 0x02, 0x1F, 0xFC), 16, 3),
      frames(bytes(0xFF, 0xFB, 0x90, 0x00), 417, 3) to frames(bytes(0xFF, 0xFB, 0xF0, 0x00), 417, 3),
      mp4Header to bytes(0, 0, 0, 8) + ascii("ftypisom") + ByteArray(8),
      ascii("OggS") + ByteArray(23) to ascii("OggS") + bytes(1) + ByteArray(22),
      ascii("FLV") + bytes(1, 5, 0, 0, 0, 9) to ascii("FLV") + bytes(1, 0, 0, 0, 0, 9),
      ascii("ID3") + bytes(4, 0, 0, 0, 0, 0, 0) to ascii("ID3") + bytes(4, 0, 0, 0x80, 0, 0, 0),
      ascii("RIFF") + bytes(36, 0, 0, 0) + ascii("WAVE") to ascii("RIFF") + bytes(36, 0, 0, 0) + ascii("ABCD"),
      bytes(0x1A, 0x45, 0xDF, 0xA3, 0x9F, 0x42, 0x86, 0x81) to bytes(0x1A, 0x45, 0xDF, 0xA3, 0xFF, 0x42, 0x86, 0x81),
    )
    pairs.forEachIndexed { index, (media, nearMiss) ->
      assertTrue("family $index", MediaPayloadInspector.hasRecognizedMediaSignature(media))
      assertFalse("near miss $index", MediaPayloadInspector.hasRecognizedMediaSignature(nearMiss))
    }
    // An image whose ISO BMFF brand is HEIF is an image, not media.
    assertEquals(MediaPayloadInspector.Classification.IMAGE, MediaPayloadInspector.classify(bytes(0, 0, 0, 16) + ascii("ftypheic") + ByteArray(4)))
  }

  @Test
  fun webDocumentsAndChallengeMarkup() {
    // A byte-order mark and leading spaces are skipped before the doctype. The declared video/mp4
    // type does not rescue the HTML body: it is rejected, flagged as HTML, and flagged as
    // challenge markup from the phrase in its title.
    val page = MediaPayloadInspector.inspect("\uFEFF  <!DOCTYPE html><title>Just a moment...</title>".toByteArray(), "video/mp4", MediaPayloadInspector.Mode.PLAIN)
    assertEquals(listOf(false, true, true), listOf(page.accepted, page.looksLikeHtml, page.challengeMarkup))
    // JSON and tag-like text count as web documents, but '<3' does not.
    assertTrue(MediaPayloadInspector.looksLikeWebDocument(ascii("""{"error":1}""")))
    assertTrue(MediaPayloadInspector.looksLikeWebDocument(ascii("<div class=x>")))
    assertFalse(MediaPayloadInspector.looksLikeWebDocument(ascii("<3 you")))
    // Challenge words after the mp4Header bytes are ignored: the payload stays accepted and is not
    // flagged.
    val binary = MediaPayloadInspector.inspect(mp4Header + ascii("turnstile just a moment"))
    assertEquals(listOf(true, false), listOf(binary.accepted, binary.challengeMarkup))
    // HTML without the challenge phrase is not flagged.
    assertFalse(MediaPayloadInspector.inspect(ascii("<html>plain</html>")).challengeMarkup)
  }

  @Test
  fun modesAndTheContentTypeFallback() {
    val png = bytes(0x89) + ascii("PNG\r\n\u001a\n") + ByteArray(8)
    // GENERIC mode accepts a PNG, while PLAIN mode classifies it as IMAGE and rejects it. HTML is
    // rejected in GENERIC mode yet accepted in ENCRYPTED mode.
    assertTrue(MediaPayloadInspector.inspect(png, "", MediaPayloadInspector.Mode.GENERIC).accepted)
    assertEquals(MediaPayloadInspector.Classification.IMAGE, MediaPayloadInspector.inspect(png, "", MediaPayloadInspector.Mode.PLAIN).classification)
    assertFalse(MediaPayloadInspector.inspect(png, "", MediaPayloadInspector.Mode.PLAIN).accepted)
    assertFalse(MediaPayloadInspector.inspect(ascii("<html>"), "", MediaPayloadInspector.Mode.GENERIC).accepted)
    assertTrue(MediaPayloadInspector.inspect(ascii("<html>"), "", MediaPayloadInspector.Mode.ENCRYPTED).accepted)
    // A WebVTT file, an SRT cue, an ASS header and TTML XML are each accepted in SUBTITLE mode.
    for (subtitle in listOf("WEBVTT\n\n00:01.000 --> 00:02.000", "1\n00:00:01,000 --> 00:00:02,000\nHi", "[Script Info]", "<?xml version=\"1.0\"?><tt xmlns=\"x\">")) {
      assertTrue(subtitle, MediaPayloadInspector.inspect(ascii(subtitle), "", MediaPayloadInspector.Mode.SUBTITLE).accepted)
    }
    // HTML is still rejected in SUBTITLE mode, and it keeps both its HTML flag and its challenge
    // flag.
    val notSubtitle = MediaPayloadInspector.inspect(ascii("<html>Just a moment</html>"), "", MediaPayloadInspector.Mode.SUBTITLE)
    assertEquals(listOf(false, true, true), listOf(notSubtitle.accepted, notSubtitle.looksLikeHtml, notSubtitle.challengeMarkup))
    val unknown = ascii("unknown payload bytes")
    // For bytes with no known signature in PLAIN mode, the content type decides. Empty and
    // octet-stream accept, while text, image and JSON types reject, including a charset parameter
    // and a +json suffix. The test pins application/jsonp as accepted.
    for ((type, accepted) in listOf("" to true, "application/octet-stream" to true, "text/plain" to false, "image/png" to false,
      "application/json; charset=utf-8" to false, "application/vnd.api+json" to false, "application/jsonp" to true)) {
      assertEquals(type, accepted, MediaPayloadInspector.inspect(unknown, type, MediaPayloadInspector.Mode.PLAIN).accepted)
    }
    // parseMode matches "Subtitle" regardless of case and falls back to GENERIC for an unknown
    // name.
    assertEquals(MediaPayloadInspector.Mode.SUBTITLE, MediaPayloadInspector.parseMode("Subtitle"))
    assertEquals(MediaPayloadInspector.Mode.GENERIC, MediaPayloadInspector.parseMode("other"))
  }

  @Test
  fun expectedLengthAndFiles() {
    // The first argument is the actual size and the second the expected size. Zero bytes is an
    // error even with no expectation, an expected size of 0 lets any non-zero size pass, and
    // otherwise sizes must match: 10 against 12 fails.
    assertEquals("Downloaded file is empty", MediaPayloadInspector.validateExpectedLength(0, 0))
    assertNull(MediaPayloadInspector.validateExpectedLength(10, 0))
    assertNull(MediaPayloadInspector.validateExpectedLength(10, 10))
    assertTrue(MediaPayloadInspector.validateExpectedLength(10, 12)!!.contains("expected exactly 12"))
    val dir = Files.createTempDirectory("inspect").toFile()
    // inspectFile reports a file that does not exist and an empty file as failures, the empty one
    // with the same wording as the length check.
    assertEquals("Media file does not exist", MediaPayloadInspector.inspectFile(File(dir, "none")).failureReason)
    assertEquals("Downloaded file is empty", MediaPayloadInspector.inspectFile(File(dir, "e").apply { createNewFile() }).failureReason)
  }

  @Test
  fun externalBrowserTrustsOnlyTheSite() {
    // trusted() accepts https on the site's host and its subdomains at any letter case. It rejects
    // plain http, user info, hosts that only contain or extend the name, and unparseable input.
    for (url in listOf("https://appsite.example", "https://Docs.AppSite.example/x", "https://a.b.appsite.example/")) assertTrue(url, ExternalBrowserPolicy.trusted(url))
    for (url in listOf("http://appsite.example", "https://user@appsite.example", "https://evilappsite.example", "https://appsite.example.evil", "https://", "::")) {
      assertFalse(url, ExternalBrowserPolicy.trusted(url))
    }
    // prefetchable() is narrower than trusted(). It allows any path on the docs subdomain, certain
    // paths on the main host with or without a trailing slash, and only utm_ query keys. It
    // refuses other queries, fragments, a capitalised host, other subdomains and http.
    for (url in listOf("https://docs.appsite.example/any?utm_source=a", "https://appsite.example/mobile/9xconvert/", "https://appsite.example/desktop/9xchat?utm_a=1&utm_b=2")) {
      assertTrue(url, ExternalBrowserPolicy.prefetchable(url))
    }
    for (url in listOf("https://appsite.example/", "https://appsite.example/mobile/9xconvert?x=1", "https://docs.appsite.example/a#top",
      "https://Docs.appsite.example/a", "https://other.appsite.example/mobile/9xbuddy", "http://docs.appsite.example/")) {
      assertFalse(url, ExternalBrowserPolicy.prefetchable(url))
    }
    // A null package returns false. A launcher throwing IllegalStateException also yields false
    // rather than an exception, and a successful launch receives the package and returns true.
    assertFalse(ExternalBrowserPolicy.launch(null) { throw AssertionError() })
    assertFalse(ExternalBrowserPolicy.launch("pkg") { throw IllegalStateException() })
    var launched = ""
    assertTrue(ExternalBrowserPolicy.launch("pkg") { launched = it })
    assertEquals("pkg", launched)
    // opportunistic absorbs an IllegalStateException but lets an AssertionError through.
    ExternalBrowserPolicy.opportunistic { throw IllegalStateException() }
    assertThrows(AssertionError::class.java) { ExternalBrowserPolicy.opportunistic { throw AssertionError() } }
  }

  @Test
  fun downloadPublicationAcceptsOnlyPrivateNonEmptyFilesWithSafeNames() {
    val root = Files.createTempDirectory("root").toFile()
    val file = File(root, "a.mp4").apply { writeText("x") }
    assertEquals(file.canonicalFile, DownloadPublicationPolicy.source(root, "file://$file", "a.mp4", "tok_1-A"))
    // This sibling's path starts with root's path as text, as /tmp/rootX2 does with /tmp/rootX,
    // yet it and a .. path resolving to it must both be rejected.
    val sibling = File(root.path + "2").apply { mkdirs() }.let { File(it, "b.mp4").apply { writeText("x") } }
    // Tokens are rejected when they contain a space, are empty or run to 129 characters. Names are
    // rejected when they are .., contain a slash or a control character, are blank or run to 241
    // characters. An empty file and the root directory itself are rejected too.
    val rejected = listOf(
      Triple(file.path, "a.mp4", "bad token"), Triple(file.path, "a.mp4", ""), Triple(file.path, "a.mp4", "t".repeat(129)),
      Triple(file.path, "..", "t"), Triple(file.path, "a/b", "t"), Triple(file.path, "a\u0001", "t"), Triple(file.path, " ", "t"),
      Triple(file.path, "n".repeat(241), "t"), Triple(sibling.path, "b.mp4", "t"), Triple("$root/../${root.name}2/b.mp4", "b.mp4", "t"),
      Triple(File(root, "empty").apply { createNewFile() }.path, "e", "t"), Triple(root.path, "r", "t"),
    )
    for ((source, name, token) in rejected) {
      assertThrows("$source $name $token", IllegalArgumentException::class.java) { DownloadPublicationPolicy.source(root, source, name, token) }
    }
  }

  @Test
  fun storageNamesAndFoldersAreSanitized() {
    // For this input the .. and . segments are dropped rather than resolved, the backslash becomes
    // a separator, and the control character and the trailing blank segment go. Null gives "", and
    // long input is cut to 160 characters.
    assertEquals("a/b/c/d", StorageDestinationPolicy.sanitizeFolder(" a/../b\\c/./d\u0001 /"))
    assertEquals("", StorageDestinationPolicy.sanitizeFolder(null))
    assertEquals(160, StorageDestinationPolicy.sanitizeFolder("x".repeat(300)).length)
    // A name left with nothing after trimming and dropping control characters becomes "converted".
    // Slashes and backslashes become underscores, and names are cut to 180 characters.
    assertEquals("converted", StorageDestinationPolicy.sanitizeDisplayName(" \u0000\u007F "))
    assertEquals("a_b_c.mp4", StorageDestinationPolicy.sanitizeDisplayName("a/b\\c.mp4"))
    assertEquals(180, StorageDestinationPolicy.sanitizeDisplayName("n".repeat(200)).length)
    // A count of 0 keeps the name, and a count of n inserts " (n)" before the extension. A leading
    // dot or a trailing dot puts the suffix at the end. A 170-character base is cut to 150 before
    // the suffix, giving 158 characters.
    assertEquals("a.mp4", StorageDestinationPolicy.collisionName("a.mp4", 0))
    assertEquals("a (2).mp4", StorageDestinationPolicy.collisionName("a.mp4", 2))
    assertEquals(".hidden (1)", StorageDestinationPolicy.collisionName(".hidden", 1))
    assertEquals("name. (1)", StorageDestinationPolicy.collisionName("name.", 1))
    assertEquals("b".repeat(150) + " (1).mp4", StorageDestinationPolicy.collisionName("b".repeat(170) + ".mp4", 1))
    // mediaRoot ignores case, and a kind outside the three media kinds, pdf here, maps to
    // Download.
    assertEquals(listOf("Movies", "Music", "Pictures", "Download"), listOf("VIDEO", "audio", "image", "pdf").map(StorageDestinationPolicy::mediaRoot))
    // The volume prefix up to the colon is dropped and trailing space trimmed, and an id with no
    // colon gives "".
    assertEquals("Movies/x", StorageDestinationPolicy.documentPath("primary:Movies/x "))
    assertEquals("", StorageDestinationPolicy.documentPath("primary"))
  }

  @Test
  fun previewRevisionFields() {
    // Seven numbers are joined with colons, with the fifth and seventh appended after a dot as
    // written, so 12 and 5 give 12.5. Null comes back for a zero third field, a fifth field of one
    // billion, or a negative seventh field.
    assertEquals("1:2:3:12.5:13.999999999", PreviewFileRevision.fields(1, 2, 3, 12, 5, 13, 999_999_999))
    assertNull(PreviewFileRevision.fields(1, 2, 0, 12, 5, 13, 0))
    assertNull(PreviewFileRevision.fields(1, 2, 3, 12, 1_000_000_000, 13, 0))
    assertNull(PreviewFileRevision.fields(1, 2, 3, 12, 0, 13, -1))
  }

  @Test
  fun conversionStartsOnceUntilResetAndTimeoutCleanupAlwaysRuns() {
    // show runs start only on the first call since creation or reset, and runs the rejected
    // callback on each repeat. A start that throws propagates and does not count, so the next show
    // starts again.
    val starts = ConversionServiceStarts()
    val seen = mutableListOf<String>()
    assertThrows(IllegalStateException::class.java) { starts.show({ throw IllegalStateException() }, { seen += "rejected" }) }
    starts.show({ seen += "start" }, { seen += "rejected" })
    starts.show({ seen += "start" }, { seen += "rejected" })
    starts.reset()
    starts.show({ seen += "start" }, { seen += "rejected" })
    assertEquals(listOf("start", "rejected", "start"), seen)
    seen.clear()
    // finishTimedOut runs cleanup even when the failure step throws, and the exception still
    // propagates afterwards.
    assertThrows(IllegalStateException::class.java) {
      ConversionServiceStarts.finishTimedOut({ seen += "failure"; throw IllegalStateException() }, { seen += "cleanup" })
    }
    assertEquals(listOf("failure", "cleanup"), seen)
  }

  @Test
  fun serviceTeardownRunsEveryStepInOrder() {
    // Each run makes one step throw, or none. All three steps must still run in order, and the
    // message of the propagated exception must be the throwing step's own, or there is no
    // exception when nothing threw.
    for (throwing in listOf(null, "state", "notification", "stop")) {
      val seen = mutableListOf<String>()
      val step = { name: String -> Runnable { seen += name; if (name == throwing) throw IllegalStateException(name) } }
      val result = runCatching { ForegroundServiceTeardown.stop(step("state"), step("notification"), step("stop")) }
      assertEquals(listOf("state", "notification", "stop"), seen)
      assertEquals(throwing, result.exceptionOrNull()?.message)
    }
  }
}
