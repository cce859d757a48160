/*
 * Decides whether a downloaded payload looks like what the caller asked for by examining at most
 * the first PROBE_BYTES bytes. inspectFile reads that prefix from disk and passes it to inspect,
 * which branches on a Mode: encrypted payloads pass unexamined, subtitles are matched against text
 * formats, and the other modes run classify. classify tries web-document text first, then image
 * signatures, then media container and stream signatures, and the first hit names the
 * Classification. Each result also flags HTML and, for web documents only, whether challenge-page
 * phrases appear. The object keeps only immutable lookup tables, so no state carries between
 * calls.
 */
package com.mivadex.app

import java.io.File
import java.nio.charset.StandardCharsets

/**
 * Each public check trims its input through probe first, so callers may pass buffers of any size.
 */
internal object MediaPayloadInspector {
    /**
     * Selects which acceptance rules inspect applies; parseMode maps text to it and falls back to
     * GENERIC.
     */
    enum class Mode {
        GENERIC,
        PLAIN,
        ENCRYPTED,
        SUBTITLE
    }

    /**
     * classify returns the first of web document, image and recognized media that matches, so a
     * payload matching several gets the earliest.
     */
    enum class Classification {
        RECOGNIZED_MEDIA,
        WEB_DOCUMENT,
        IMAGE,
        UNKNOWN
    }

    /**
     * failureReason stays empty on accepted results, and challengeMarkup can be true only when
     * classification is WEB_DOCUMENT.
     */
    data class Result(
        val accepted: Boolean,
        val classification: Classification,
        val looksLikeHtml: Boolean,
        val challengeMarkup: Boolean,
        val failureReason: String = ""
    )

    /**
     * Upper bound both on bytes read from a file and on bytes any check looks at.
     */
    const val PROBE_BYTES = 48 * 1024
    /**
     * Caps how far the TS, ADTS and MPEG audio scanners move their start offset, so leading junk
     * may be at most this long; the frames themselves may extend up to the probe size.
     */
    private const val MAX_LEADING_SCAN_BYTES = 16 * 1024
    /**
     * Number of back-to-back packets that must validate at one stride before a transport stream
     * counts as found, so a lone 0x47 byte does not match.
     */
    private const val REQUIRED_TRANSPORT_PACKETS = 4
    /**
     * Number of chained frames the ADTS and MPEG audio walks require before reporting a match.
     */
    private const val REQUIRED_AUDIO_FRAMES = 3

    /**
     * Candidate packet strides; every start offset is tried with all three.
     */
    private val transportPacketSizes = intArrayOf(188, 192, 204)
    private val declaredNonMediaResponseType = Regex(
        pattern = "^(?:text/|image/|application/(?:[^;\\s]+\\+)?(?:json|xml)\\b)",
        option = RegexOption.IGNORE_CASE
    )
    /**
     * Recognizes a doctype, an XML declaration, a comment, or an opening tag whose name is
     * followed by whitespace, > or />; "<html>" and "<svg xmlns=" match while "<1" does not.
     */
    private val webDocumentPrefix = Regex(
        pattern = "^<(?:!doctype\\b|\\?xml\\b|!--|[a-z_][\\w:.-]*(?:\\s|/?>))",
        option = RegexOption.IGNORE_CASE
    )
    /**
     * First-box types that mark an ISO BMFF media file; checked only at offset 4 of the payload.
     */
    private val isoBmffMediaBoxTypes = setOf("ftyp", "styp", "moof", "sidx")
    /**
     * Brands that make an ftyp box count as an image rather than media; hasIsoBmffImageSignature
     * compares the major brand and every compatible brand against this set.
     */
    private val isoBmffImageBrands = setOf(
        "avif", "avis", "heic", "heix", "hevc", "hevx", "heim", "heis", "hevm", "hevs", "miaf", "mif1", "msf1"
    )
    /**
     * DIB header sizes accepted by hasBmpSignature; 12 selects the layout with 16-bit width and
     * height.
     */
    private val bitmapDibHeaderSizes = setOf(12L, 16L, 40L, 52L, 56L, 64L, 108L, 124L)
    /**
     * Rows are indexed by layerIndex - 1 and columns by bitrateIndex - 1; indexes 0 and 15 are
     * rejected before lookup, so 14 columns cover indexes 1 to 14.
     */
    private val mpeg1Bitrates = arrayOf(
        intArrayOf(32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448),
        intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),
        intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    )
    /**
     * Same shape as mpeg1Bitrates, used for every accepted version id other than 3.
     */
    private val mpeg2Bitrates = arrayOf(
        intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),
        intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),
        intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    )
    /**
     * Compared against lowercased text, so each entry must itself be lowercase to match.
     */
    private val challengeMarkers = listOf(
        "cf-chl-",
        "challenge-platform",
        "cf-mitigated",
        "turnstile",
        "just a moment",
        "attention required",
        "sorry, you have been blocked",
        "access denied"
    )

    /**
     * Case-insensitive; null, empty or any other text gives GENERIC, which is more lenient than
     * the PLAIN default of inspect and inspectFile.
     */
    fun parseMode(value: String?): Mode = when {
        value.equals("plain", ignoreCase = true) -> Mode.PLAIN
        value.equals("encrypted", ignoreCase = true) -> Mode.ENCRYPTED
        value.equals("subtitle", ignoreCase = true) -> Mode.SUBTITLE
        else -> Mode.GENERIC
    }

    /**
     * Returns a failure message, or null when the length is acceptable. A non-positive
     * expectedLength disables the exact-size test: (500, 0) gives null, (500, 512) fails, and (0,
     * anything) is reported as empty.
     */
    fun validateExpectedLength(actualLength: Long, expectedLength: Long): String? = when {
        actualLength <= 0L -> "Downloaded file is empty"
        expectedLength > 0L && actualLength != expectedLength ->
            "Downloaded file length is $actualLength bytes; expected exactly $expectedLength bytes"
        else -> null
    }

    /**
     * A missing path, a directory, an empty file or an exception while reading all come back as a
     * rejected UNKNOWN result carrying the reason.
     */
    fun inspectFile(
        file: File,
        contentType: String = "",
        mode: Mode = Mode.PLAIN
    ): Result {
        if (!file.exists() || !file.isFile) {
            return invalidFileResult("Media file does not exist")
        }
        // Passing 0 means only emptiness is checked here; an exact-size test needs a separate
        // validateExpectedLength call.
        validateExpectedLength(file.length(), expectedLength = 0L)?.let { failureReason ->
            return invalidFileResult(failureReason)
        }

        val buffer = ByteArray(PROBE_BYTES)
        var bytesRead = 0
        return try {
            file.inputStream().use { input ->
                while (bytesRead < buffer.size) {
                    // read may return fewer bytes than asked, so the loop keeps filling until the
                    // buffer is full or the stream ends.
                    val readCount = input.read(buffer, bytesRead, buffer.size - bytesRead)
                    if (readCount <= 0) break
                    bytesRead += readCount
                }
            }
            // The length test ran before the file was opened, so reading nothing is still possible
            // and gets its own message.
            if (bytesRead == 0) {
                invalidFileResult("Media file could not be read")
            } else {
                // Trims the buffer so the checks never treat its unused zero tail as payload
                // bytes.
                inspect(buffer.copyOf(bytesRead), contentType, mode)
            }
        } catch (error: Exception) {
            invalidFileResult(error.message ?: "Media file could not be inspected")
        }
    }

    /**
     * Same rules for in-memory bytes; input longer than PROBE_BYTES is cut to that prefix before
     * any check.
     */
    fun inspect(
        input: ByteArray,
        contentType: String = "",
        mode: Mode = Mode.PLAIN
    ): Result {
        // Encrypted mode is accepted as UNKNOWN without looking at any byte.
        if (mode == Mode.ENCRYPTED) {
            return Result(
                accepted = true,
                classification = Classification.UNKNOWN,
                looksLikeHtml = false,
                challengeMarkup = false
            )
        }
        if (mode == Mode.SUBTITLE) return inspectSubtitle(input)
        val bytes = probe(input)
        val classification = classify(bytes)
        // The challenge search covers the whole probe, not only the 512 bytes looksLikeWebDocument
        // decodes, so markers deep in a page still count.
        val lowercaseText = decodeTextPrefix(bytes, PROBE_BYTES).lowercase()
        val hasChallenge = classification == Classification.WEB_DOCUMENT &&
            challengeMarkers.any { lowercaseText.contains(it) }
        // GENERIC rejects only web documents; images and unrecognized bytes are accepted.
        if (mode == Mode.GENERIC) {
            return when (classification) {
                Classification.WEB_DOCUMENT -> Result(
                    accepted = false,
                    classification = classification,
                    looksLikeHtml = true,
                    challengeMarkup = hasChallenge,
                    failureReason = "Downloaded response is a web document"
                )
                else -> Result(
                    accepted = true,
                    classification = classification,
                    looksLikeHtml = false,
                    challengeMarkup = false
                )
            }
        }
        // PLAIN: recognized media passes, web documents and images fail, and UNKNOWN depends on
        // contentType.
        return when (classification) {
            Classification.WEB_DOCUMENT -> Result(
                accepted = false,
                classification = classification,
                looksLikeHtml = true,
                challengeMarkup = hasChallenge,
                failureReason = "Downloaded response is a web document, not media"
            )
            Classification.RECOGNIZED_MEDIA -> Result(
                accepted = true,
                classification = classification,
                looksLikeHtml = false,
                challengeMarkup = false
            )
            Classification.IMAGE -> Result(
                accepted = false,
                classification = classification,
                looksLikeHtml = false,
                challengeMarkup = false,
                failureReason = "Downloaded response is an image, not media"
            )
            Classification.UNKNOWN -> {
                // Rejected only when the declared type is text, image, JSON or XML; "text/plain"
                // rejects, while "application/octet-stream" or an empty type accepts.
                val nonMediaType = declaredNonMediaResponseType.containsMatchIn(contentType.trim())
                Result(
                    accepted = !nonMediaType,
                    classification = classification,
                    looksLikeHtml = false,
                    challengeMarkup = false,
                    failureReason = if (nonMediaType) {
                        "Downloaded response has a non-media content type and no recognized media signature"
                    } else {
                        ""
                    }
                )
            }
        }
    }

    /**
     * Subtitle mode accepts only payloads whose text starts like a known subtitle format; classify
     * runs afterwards only to describe a rejection.
     */
    private fun inspectSubtitle(source: ByteArray): Result {
        val bytes = probe(source)
        // Only the first 8 KiB is decoded; a byte-order mark and leading whitespace are removed so
        // the anchored patterns can start at the first real character.
        val text = decodeTextPrefix(bytes, 8 * 1024).removePrefix("\uFEFF").trimStart()
        // The XML declaration is stripped only for the root-element test; the other patterns use
        // text, so they still need their header at the very start.
        val withoutXmlDeclaration = text.replace(
            Regex("^<\\?xml\\b[^>]*>\\s*", RegexOption.IGNORE_CASE),
            ""
        )
        // Every pattern uses ^ without a multiline flag, so it must match at the start: a WEBVTT
        // header, a bracketed section header, a cue timing line optionally preceded by an index
        // such as "1\n00:00:01,000 --> 00:00:02,500", or a tt, transcript or sami root element.
        val hasRecognizedSubtitle =
            text.contains(Regex("^WEBVTT(?:\\s|$)", RegexOption.IGNORE_CASE)) ||
                text.contains(Regex("^\\[(?:Script Info|V4\\+? Styles|Events)]", RegexOption.IGNORE_CASE)) ||
                text.contains(Regex("^(?:\\d+\\s*\\r?\\n\\s*)?\\d{1,3}:\\d{2}:\\d{2}[,.]\\d{1,3}\\s*-->\\s*\\d{1,3}:\\d{2}:\\d{2}[,.]\\d{1,3}")) ||
                withoutXmlDeclaration.contains(Regex("^<(?:tt(?:\\s|>)|transcript(?:\\s|>)|sami(?:\\s|>))", RegexOption.IGNORE_CASE))
        // Returning before classify matters because text starting with [ would otherwise be
        // classified as a web document.
        if (hasRecognizedSubtitle) {
            return Result(
                accepted = true,
                classification = Classification.RECOGNIZED_MEDIA,
                looksLikeHtml = false,
                challengeMarkup = false
            )
        }

        // Everything else is rejected; the classification tells the caller what arrived instead,
        // such as a challenge page.
        val classification = classify(bytes)
        val lowercaseText = decodeTextPrefix(bytes, PROBE_BYTES).lowercase()
        val hasChallenge = classification == Classification.WEB_DOCUMENT &&
            challengeMarkers.any(lowercaseText::contains)
        return Result(
            accepted = false,
            classification = classification,
            looksLikeHtml = classification == Classification.WEB_DOCUMENT,
            challengeMarkup = hasChallenge,
            failureReason = "Downloaded response is not a recognized subtitle document"
        )
    }

    /**
     * A payload starting with <, { or [ is WEB_DOCUMENT even if later bytes carry a signature, and
     * image checks precede media so an ftyp box with an image brand is IMAGE.
     */
    fun classify(input: ByteArray): Classification {
        val bytes = probe(input)
        return when {
            looksLikeWebDocument(bytes) -> Classification.WEB_DOCUMENT
            looksLikeImagePayload(bytes) -> Classification.IMAGE
            hasRecognizedMediaSignature(bytes) -> Classification.RECOGNIZED_MEDIA
            else -> Classification.UNKNOWN
        }
    }

    /**
     * Each check needs its signature at offset 0 except the three stream scanners, which may find
     * a sync point within the first MAX_LEADING_SCAN_BYTES.
     */
    fun hasRecognizedMediaSignature(input: ByteArray): Boolean {
        val bytes = probe(input)
        return hasMpegTsSignature(bytes) ||
            hasAdtsSignature(bytes) ||
            hasMpegAudioSignature(bytes) ||
            hasIsoBmffSignature(bytes) ||
            hasOggSignature(bytes) ||
            hasFlvSignature(bytes) ||
            hasId3Signature(bytes) ||
            hasRiffMediaSignature(bytes) ||
            hasEbmlSignature(bytes)
    }

    /**
     * Each offset holding 0x47 is tried with every packet size; four such bytes at that stride,
     * each with nonzero adaptation-control bits, make a match. At offset 0 with 188-byte packets,
     * bytes 0, 188, 376 and 564 are checked, so at least 568 bytes are needed.
     */
    fun hasMpegTsSignature(input: ByteArray): Boolean {
        val bytes = probe(input)
        // Subtracting 4 keeps a full header in range; a payload shorter than 4 bytes gives a
        // negative bound and no match.
        val lastOffset = minOf(MAX_LEADING_SCAN_BYTES, bytes.size - 4)
        if (lastOffset < 0) return false

        for (offset in 0..lastOffset) {
            if (bytes[offset].unsigned() != 0x47) continue
            for (packetSize in transportPacketSizes) {
                var packetsMatch = true
                for (packetIndex in 0 until REQUIRED_TRANSPORT_PACKETS) {
                    val sync = offset + packetIndex * packetSize
                    // A header cut off by the end of the probe yields 0, which fails the packet
                    // like a missing sync byte.
                    val adaptationControl = if (sync + 3 < bytes.size) {
                        (bytes[sync + 3].unsigned() shr 4) and 0x03
                    } else {
                        0
                    }
                    if (sync >= bytes.size ||
                        bytes[sync].unsigned() != 0x47 ||
                        adaptationControl == 0
                    ) {
                        packetsMatch = false
                        break
                    }
                }
                if (packetsMatch) return true
            }
        }
        return false
    }

    fun hasAdtsSignature(input: ByteArray): Boolean {
        val bytes = probe(input)
        // 7 matches the smallest header size adtsFrame accepts.
        val lastOffset = minOf(MAX_LEADING_SCAN_BYTES, bytes.size - 7)
        if (lastOffset < 0) return false

        for (offset in 0..lastOffset) {
            // Each 0xFF byte in the scan window is tried as the start of a three-frame chain.
            if (bytes[offset].unsigned() == 0xFF && hasConsecutiveAdtsFrames(bytes, offset)) {
                return true
            }
        }
        return false
    }

    fun hasMpegAudioSignature(input: ByteArray): Boolean {
        val bytes = probe(input)
        // 4 is the header size mpegAudioFrame needs before it can decode anything.
        val lastOffset = minOf(MAX_LEADING_SCAN_BYTES, bytes.size - 4)
        if (lastOffset < 0) return false

        for (offset in 0..lastOffset) {
            if (bytes[offset].unsigned() == 0xFF && hasConsecutiveMpegAudioFrames(bytes, offset)) {
                return true
            }
        }
        return false
    }

    /**
     * Decodes only the first 512 bytes, then drops a byte-order mark and leading whitespace; a
     * leading { or [ counts as JSON, and anything starting with < must fit webDocumentPrefix.
     */
    fun looksLikeWebDocument(input: ByteArray): Boolean {
        val prefix = decodeTextPrefix(probe(input), 512)
            .removePrefix("\uFEFF")
            .trimStart()
        return prefix.startsWith("{") ||
            prefix.startsWith("[") ||
            webDocumentPrefix.containsMatchIn(prefix)
    }

    /**
     * Once a branch's magic bytes match, its extra field test alone decides the result and the
     * later checks are skipped.
     */
    fun looksLikeImagePayload(input: ByteArray): Boolean {
        val bytes = probe(input)
        return when {
            bytes.size >= 8 &&
                bytes[0].unsigned() == 0x89 &&
                bytes.startsWith(byteArrayOf(0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A), offset = 1) -> true
            bytes.size >= 4 &&
                bytes[0].unsigned() == 0xFF &&
                bytes[1].unsigned() == 0xD8 &&
                bytes[2].unsigned() == 0xFF -> {
                // After the three-byte start, the fourth byte must be neither 0x00 nor 0xFF.
                val marker = bytes[3].unsigned()
                marker != 0x00 && marker != 0xFF
            }
            bytes.size >= 13 &&
                (bytes.startsWithAscii("GIF87a") || bytes.startsWithAscii("GIF89a")) ->
                readUint16LittleEndian(bytes, 6) > 0 && readUint16LittleEndian(bytes, 8) > 0
            bytes.size >= 20 &&
                bytes.startsWithAscii("RIFF") &&
                bytes.startsWithAscii("WEBP", offset = 8) -> {
                val riffSize = readUint32LittleEndian(bytes, 4)
                val hasWebpChunk = bytes.startsWithAscii("VP8 ", offset = 12) ||
                    bytes.startsWithAscii("VP8L", offset = 12) ||
                    bytes.startsWithAscii("VP8X", offset = 12)
                // The RIFF size must be at least 12 and the first chunk must be one of the three
                // VP8 variants.
                riffSize >= 12L && hasWebpChunk
            }
            else -> hasBmpSignature(bytes) ||
                hasTiffSignature(bytes) ||
                hasIconDirectorySignature(bytes) ||
                hasIsoBmffImageSignature(bytes)
        }
    }

    /**
     * Returns the same array when it is already short enough, so nested probe calls copy at most
     * once.
     */
    private fun probe(source: ByteArray): ByteArray =
        if (source.size <= PROBE_BYTES) source else source.copyOf(PROBE_BYTES)

    private fun invalidFileResult(reason: String): Result = Result(
        accepted = false,
        classification = Classification.UNKNOWN,
        looksLikeHtml = false,
        challengeMarkup = false,
        failureReason = reason
    )

    private fun ByteArray.startsWith(prefix: ByteArray, offset: Int = 0): Boolean {
        // Out-of-range offsets return false instead of throwing, which lets header checks run on
        // short arrays.
        if (offset < 0 || offset + prefix.size > size) return false
        for (index in prefix.indices) {
            if (this[offset + index] != prefix[index]) return false
        }
        return true
    }

    private fun ByteArray.startsWithAscii(value: String, offset: Int = 0): Boolean =
        startsWith(value.toByteArray(StandardCharsets.US_ASCII), offset)

    /**
     * Malformed UTF-8 decodes to replacement characters rather than failing, so any bytes can be
     * tested against text patterns.
     */
    private fun decodeTextPrefix(source: ByteArray, maxBytes: Int): String =
        String(source, 0, minOf(source.size, maxBytes), StandardCharsets.UTF_8)

    /**
     * No bounds checks here or in the other readers; each caller confirms the array is long enough
     * first.
     */
    private fun readUint16LittleEndian(source: ByteArray, offset: Int): Int =
        source[offset].unsigned() or (source[offset + 1].unsigned() shl 8)

    private fun readUint32BigEndian(source: ByteArray, offset: Int): Long =
        (source[offset].unsigned().toLong() shl 24) or
            (source[offset + 1].unsigned().toLong() shl 16) or
            (source[offset + 2].unsigned().toLong() shl 8) or
            source[offset + 3].unsigned().toLong()

    private fun readUint32LittleEndian(source: ByteArray, offset: Int): Long =
        source[offset].unsigned().toLong() or
            (source[offset + 1].unsigned().toLong() shl 8) or
            (source[offset + 2].unsigned().toLong() shl 16) or
            (source[offset + 3].unsigned().toLong() shl 24)

    /**
     * Reads exactly four bytes, so callers must ensure offset + 4 is within size.
     */
    private fun asciiAt(source: ByteArray, offset: Int): String =
        String(source, offset, 4, StandardCharsets.US_ASCII)

    /**
     * Requires an ftyp box at the start whose size fits the probe and leaves whole 4-byte
     * compatible brands after the 16-byte fixed part. For boxSize 24 the major brand at 8 and
     * brands at 16 and 20 are compared, while bytes 12 to 15 are skipped.
     */
    private fun hasIsoBmffImageSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 16 || !bytes.startsWithAscii("ftyp", offset = 4)) return false
        val boxSize = readUint32BigEndian(bytes, 0)
        if (boxSize < 16 || boxSize > bytes.size || (boxSize - 16) % 4 != 0L) return false
        if (asciiAt(bytes, 8) in isoBmffImageBrands) return true
        // When boxSize is 16 this range is empty and only the major brand counts.
        for (offset in 16..boxSize.toInt() - 4 step 4) {
            if (asciiAt(bytes, offset) in isoBmffImageBrands) return true
        }
        return false
    }

    /**
     * Reserved bytes 6 to 9 must be zero, the DIB header size must be known and fit the probe, and
     * the pixel-data offset must lie from the header end up to, not including, fileSize; with a
     * 40-byte header the offset must be at least 54.
     */
    private fun hasBmpSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 26 || !bytes.startsWithAscii("BM")) return false
        val fileSize = readUint32LittleEndian(bytes, 2)
        val pixelDataOffset = readUint32LittleEndian(bytes, 10)
        val dibHeaderSize = readUint32LittleEndian(bytes, 14)
        val dibHeaderEnd = 14L + dibHeaderSize
        if (bytes[6].unsigned() != 0 || bytes[7].unsigned() != 0 ||
            bytes[8].unsigned() != 0 || bytes[9].unsigned() != 0 ||
            dibHeaderSize !in bitmapDibHeaderSizes ||
            dibHeaderEnd > bytes.size ||
            pixelDataOffset < dibHeaderEnd ||
            pixelDataOffset >= fileSize) {
            return false
        }
        val os2Header = dibHeaderSize == 12L
        // The larger layout reads its plane count at 26, so it needs more bytes than the 26-byte
        // minimum.
        if (!os2Header && bytes.size < 30) return false
        // Values are read unsigned, so a negative height is still nonzero and passes.
        val width = if (os2Header) readUint16LittleEndian(bytes, 18).toLong() else readUint32LittleEndian(bytes, 18)
        val height = if (os2Header) readUint16LittleEndian(bytes, 20).toLong() else readUint32LittleEndian(bytes, 22)
        val colorPlanes = readUint16LittleEndian(bytes, if (os2Header) 22 else 26)
        return width != 0L && height != 0L && colorPlanes == 1
    }

    /**
     * Both byte orders are accepted; the first directory offset, read in the header's own order,
     * must be even and at least 8, so 8 passes and 7 or 4 fail.
     */
    private fun hasTiffSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 8) return false
        val firstIfdOffset = when {
            bytes[0].unsigned() == 0x49 &&
                bytes[1].unsigned() == 0x49 &&
                bytes[2].unsigned() == 0x2A &&
                bytes[3].unsigned() == 0x00 -> readUint32LittleEndian(bytes, 4)
            bytes[0].unsigned() == 0x4D &&
                bytes[1].unsigned() == 0x4D &&
                bytes[2].unsigned() == 0x00 &&
                bytes[3].unsigned() == 0x2A -> readUint32BigEndian(bytes, 4)
            else -> return false
        }
        return firstIfdOffset >= 8 && firstIfdOffset % 2 == 0L
    }

    /**
     * With imageCount 2 the directory spans 38 bytes, all of which must be in the probe, and every
     * entry's image offset must be at least 38.
     */
    private fun hasIconDirectorySignature(bytes: ByteArray): Boolean {
        if (bytes.size < 6 ||
            bytes[0].unsigned() != 0 ||
            bytes[1].unsigned() != 0 ||
            bytes[2].unsigned() !in setOf(1, 2) ||
            bytes[3].unsigned() != 0
        ) {
            return false
        }
        val imageCount = readUint16LittleEndian(bytes, 4)
        val directorySize = 6 + imageCount * 16
        if (imageCount == 0 || directorySize > bytes.size) return false
        for (entryIndex in 0 until imageCount) {
            val entryOffset = 6 + entryIndex * 16
            val imageSize = readUint32LittleEndian(bytes, entryOffset + 8)
            val imageOffset = readUint32LittleEndian(bytes, entryOffset + 12)
            // The fourth byte of each directory entry is reserved and must be zero.
            if (bytes[entryOffset + 3].unsigned() != 0 ||
                imageSize == 0L ||
                imageOffset < directorySize
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Only the first box is checked: its type must be in isoBmffMediaBoxTypes and its declared
     * size must fit the probe. ftyp and styp need 16 bytes for size, type, brand and version; the
     * others need only the 8-byte header.
     */
    private fun hasIsoBmffSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 8) return false
        val boxType = asciiAt(bytes, 4)
        if (boxType !in isoBmffMediaBoxTypes) return false
        val declaredBoxSize = readUint32BigEndian(bytes, 0)
        val minimumSize = if (boxType == "ftyp" || boxType == "styp") 16L else 8L
        return declaredBoxSize >= minimumSize && declaredBoxSize <= bytes.size
    }

    /**
     * Besides the capture pattern and a zero version byte, the segment table whose length sits at
     * 26 must fit; a value of 3 requires 30 bytes.
     */
    private fun hasOggSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 27 || !bytes.startsWithAscii("OggS")) return false
        if (bytes[4].unsigned() != 0) return false
        return 27 + bytes[26].unsigned() <= bytes.size
    }

    /**
     * Version must be 1, the flag byte may set only bits 0 and 2 with at least one set, and the
     * header offset must be at least 9; flags 0x05 pass, 0x00 and 0x08 fail.
     */
    private fun hasFlvSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 9 || !bytes.startsWithAscii("FLV") || bytes[3].unsigned() != 1) return false
        val flags = bytes[4].unsigned()
        val dataOffset = readUint32BigEndian(bytes, 5)
        return flags and 0x05 != 0 && flags and 0x05.inv() == 0 && dataOffset >= 9L
    }

    /**
     * Major version 2 to 4, revision not 0xFF, and each size byte below 0x80 as the tag size uses
     * seven bits per byte; the flag byte at 5 is not examined.
     */
    private fun hasId3Signature(bytes: ByteArray): Boolean {
        if (bytes.size < 10 || !bytes.startsWithAscii("ID3")) return false
        val major = bytes[3].unsigned()
        return major in 2..4 &&
            bytes[4].unsigned() != 0xFF &&
            bytes[6].unsigned() < 0x80 &&
            bytes[7].unsigned() < 0x80 &&
            bytes[8].unsigned() < 0x80 &&
            bytes[9].unsigned() < 0x80
    }

    /**
     * WAVE and AVI forms count as media; a RIFF WEBP payload is handled by the image check
     * instead.
     */
    private fun hasRiffMediaSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 12 || !bytes.startsWithAscii("RIFF")) return false
        val riffSize = readUint32LittleEndian(bytes, 4)
        return riffSize >= 4 && (bytes.startsWithAscii("WAVE", offset = 8) || bytes.startsWithAscii("AVI ", offset = 8))
    }

    /**
     * After the four-byte magic, the first byte of the header-size number must be neither 0x00 nor
     * 0xFF.
     */
    private fun hasEbmlSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 8) return false
        if (bytes[0].unsigned() != 0x1A ||
            bytes[1].unsigned() != 0x45 ||
            bytes[2].unsigned() != 0xDF ||
            bytes[3].unsigned() != 0xA3
        ) return false
        val firstVintByte = bytes[4].unsigned()
        return firstVintByte != 0x00 && firstVintByte != 0xFF
    }

    /**
     * Returns null unless offset holds 12 set sync bits, zero layer bits, a sample-rate index
     * other than 15 and a length at least the header size. The 13-bit length spans bytes 3 to 5:
     * byte 3 low bits 0, byte 4 0x20 and byte 5 0x00 give 32 shl 3 = 256.
     */
    private fun adtsFrame(bytes: ByteArray, offset: Int): AdtsFrame? {
        if (offset + 7 > bytes.size) return null
        if (bytes[offset].unsigned() != 0xFF || bytes[offset + 1].unsigned() and 0xF6 != 0xF0) {
            return null
        }
        val sampleRateIndex = (bytes[offset + 2].unsigned() shr 2) and 0x0F
        if (sampleRateIndex == 0x0F) return null
        val protectionAbsent = (bytes[offset + 1].unsigned() and 0x01) != 0
        // Without the protection-absent bit a 2-byte CRC follows the 7-byte header, raising the
        // minimum frame length to 9.
        val headerSize = if (protectionAbsent) 7 else 9
        val length = ((bytes[offset + 3].unsigned() and 0x03) shl 11) or
            (bytes[offset + 4].unsigned() shl 3) or
            (bytes[offset + 5].unsigned() and 0xE0).shr(5)
        if (length < headerSize) return null
        return AdtsFrame(
            length = length,
            mpegId = (bytes[offset + 1].unsigned() shr 3) and 0x01,
            profile = (bytes[offset + 2].unsigned() shr 6) and 0x03,
            sampleRateIndex = sampleRateIndex,
            channelConfiguration = ((bytes[offset + 2].unsigned() and 0x01) shl 2) or
                (bytes[offset + 3].unsigned() shr 6)
        )
    }

    /**
     * All three frames must fit entirely in the probe and share version, profile, sample-rate
     * index and channel configuration with the first.
     */
    private fun hasConsecutiveAdtsFrames(bytes: ByteArray, start: Int): Boolean {
        var offset = start
        var first: AdtsFrame? = null
        repeat(REQUIRED_AUDIO_FRAMES) {
            val frame = adtsFrame(bytes, offset) ?: return false
            if (offset + frame.length > bytes.size) return false
            if (first != null && (
                    frame.mpegId != first!!.mpegId ||
                        frame.profile != first!!.profile ||
                        frame.sampleRateIndex != first!!.sampleRateIndex ||
                        frame.channelConfiguration != first!!.channelConfiguration
                    )
            ) return false
            if (first == null) first = frame
            offset += frame.length
        }
        return true
    }

    /**
     * Rejects version id 1, layer 0, bitrate indexes 0 and 15, sample-rate index 3 and a value of
     * 2 in the low two bits of the fourth byte, then computes the frame length.
     */
    private fun mpegAudioFrame(bytes: ByteArray, offset: Int): MpegAudioFrame? {
        if (offset + 4 > bytes.size) return null
        if (bytes[offset].unsigned() != 0xFF ||
            bytes[offset + 1].unsigned() and 0xE0 != 0xE0
        ) return null
        val versionId = (bytes[offset + 1].unsigned() shr 3) and 0x03
        val layer = (bytes[offset + 1].unsigned() shr 1) and 0x03
        val bitrateIndex = (bytes[offset + 2].unsigned() shr 4) and 0x0F
        val sampleRateIndex = (bytes[offset + 2].unsigned() shr 2) and 0x03
        if (versionId == 0x01 || layer == 0x00 || bitrateIndex == 0x00 ||
            bitrateIndex == 0x0F || sampleRateIndex == 0x03 || (bytes[offset + 3].unsigned() and 0x03) == 0x02) {
            return null
        }
        // Layer bits 3, 2 and 1 map to layers 1, 2 and 3.
        val layerIndex = 4 - layer
        val bitrateKbps = when (versionId) {
            0x03 -> mpeg1Bitrates[layerIndex - 1][bitrateIndex - 1]
            else -> mpeg2Bitrates[layerIndex - 1][bitrateIndex - 1]
        }
        val bitrate = bitrateKbps * 1000
        // Version id 3 keeps the base rates, 2 halves them and 0 quarters them, so index 0 gives
        // 44100, 22050 or 11025 Hz.
        val versionMultiplier = when (versionId) {
            0x03 -> 1
            0x02 -> 2
            else -> 4
        }
        val sampleRate = intArrayOf(44_100, 48_000, 32_000)[sampleRateIndex] / versionMultiplier
        val paddingBit = (bytes[offset + 2].unsigned() shr 1) and 0x01
        // Layer I frames are counted in 4-byte slots, including the padding slot.
        val length = if (layerIndex == 1) {
            (12_000 * bitrateKbps / sampleRate + paddingBit) * 4
        } else {
            // Version 3, layer 3, 128 kbps, 44100 Hz, no padding: 144 * 128000 / 44100 = 417
            // bytes; layer 3 under other versions uses 72, halving the length.
            val coefficient = if (layerIndex == 3 && versionId != 0x03) 72 else 144
            coefficient * bitrate / sampleRate + paddingBit
        }
        // Keeps the frame walk advancing by at least a header's length.
        if (length < 4) return null
        return MpegAudioFrame(
            length = length,
            version = versionId,
            layer = layerIndex,
            sampleRate = sampleRate
        )
    }

    /**
     * Like the ADTS walk but compares only version, layer and sample rate, so bitrate and padding
     * may differ between frames.
     */
    private fun hasConsecutiveMpegAudioFrames(bytes: ByteArray, start: Int): Boolean {
        var offset = start
        var first: MpegAudioFrame? = null
        repeat(REQUIRED_AUDIO_FRAMES) {
            val frame = mpegAudioFrame(bytes, offset) ?: return false
            if (offset + frame.length > bytes.size) return false
            if (first != null && (
                    frame.version != first!!.version ||
                        frame.layer != first!!.layer ||
                        frame.sampleRate != first!!.sampleRate
                    )
            ) return false
            if (first == null) first = frame
            offset += frame.length
        }
        return true
    }

    /**
     * Kotlin bytes are signed, so masking gives 0 to 255 for comparisons such as against 0xFF.
     */
    private fun Byte.unsigned(): Int = toInt() and 0xFF

    /**
     * Holds the fields hasConsecutiveAdtsFrames compares, plus the length used to step to the next
     * frame.
     */
    data class AdtsFrame(
        val length: Int,
        val mpegId: Int,
        val profile: Int,
        val sampleRateIndex: Int,
        val channelConfiguration: Int
    )

    /**
     * Holds the fields hasConsecutiveMpegAudioFrames compares, plus the length used to step to the
     * next frame.
     */
    data class MpegAudioFrame(
        val length: Int,
        val version: Int,
        val layer: Int,
        val sampleRate: Int
    )
}
