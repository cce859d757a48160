/*
 * Bridges a React Native JavaScript layer to FFmpegKit and to direct MP4 header access. Calls to
 * `execute` and `probe` turn a command string into arguments with FfmpegArguments, start an
 * asynchronous FFmpegKit session and record its session id under the caller's executionId, so
 * `cancel` can find it later. The MP4 box reading and patching methods and the revision lookups
 * run on one background thread, which runs them one at a time in the order they were submitted.
 * Subtitle track work goes to a SubtitleTrackInspector, and the cancel methods forward to it.
 */
package com.mivadex.app

import android.util.Base64
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.SessionLogBounds
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FFmpegModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "FFmpegModule"

        /**
         * Kept in the companion, so it is shared by every module instance. It is volatile so the
         * unlocked check in ensureFontDirectoryConfigured sees a write made under the lock.
         */
        @Volatile private var fontsConfigured = false
    }

    override fun getName(): String = "FFmpegModule"

    /**
     * Maps each running executionId to its FFmpegKit session id. An entry is removed when the
     * session completes or when it is cancelled, whichever comes first.
     */
    private val sessions = ConcurrentHashMap<String, Long>()
    /**
     * A single thread means two header tasks never overlap, so a patch of a file cannot interleave
     * with a read of the same file.
     */
    private val headerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val subtitleInspector = SubtitleTrackInspector(reactContext)

    @ReactMethod
    fun inspectSubtitleTracks(source: String, executionId: String, promise: Promise) {
        subtitleInspector.inspect(source, executionId, promise)
    }

    @ReactMethod
    fun subtitleFileRevision(path: String, promise: Promise) {
        headerExecutor.execute { promise.resolve(subtitleInspector.localRevision(path)) }
    }

    @ReactMethod
    fun previewFileRevision(path: String, promise: Promise) {
        headerExecutor.execute { promise.resolve(PreviewFileRevision.read(path)) }
    }

    @ReactMethod
    fun readMp4Moov(path: String, promise: Promise) {
        // Walks the top-level boxes from offset 0. It resolves the base64 moov payload only when
        // an ftyp brand is in the accepted list, there is exactly one moov and there is no moof.
        // Every other case, including any I/O error, resolves null.
        headerExecutor.execute {
            try {
                RandomAccessFile(path, "r").use { file ->
                    val fileSize = file.length()
                    var offset = 0L
                    var isMp4 = false
                    var moovBytes: ByteArray? = null

                    while (offset < fileSize) {
                        // Fewer than 8 remaining bytes cannot hold a box header, so trailing bytes
                        // make the whole file rejected rather than ignored.
                        if (fileSize - offset < 8L) return@execute promise.resolve(null)
                        file.seek(offset)
                        // The box size is an unsigned big-endian 32-bit value. Masking keeps sizes
                        // at or above 2^31 positive.
                        var atomSize = file.readInt().toLong() and 0xFFFFFFFFL
                        val typeBytes = ByteArray(4)
                        file.readFully(typeBytes)
                        val atomType = String(typeBytes, Charsets.US_ASCII)
                        // A size of 1 means a 64-bit size follows the type, giving a 16-byte
                        // header. A size of 0 means the box runs to the end of the file; for
                        // example, at offset 100 in a 1000-byte file the size becomes 900.
                        val headerSize = when (atomSize) {
                            1L -> {
                                if (fileSize - offset < 16L) return@execute promise.resolve(null)
                                atomSize = file.readLong(); 16L
                            }
                            0L -> {
                                atomSize = fileSize - offset
                                8L
                            }
                            else -> 8L
                        }
                        // A size below its own header length would stall or rewind the walk, and a
                        // size past the end means the box is truncated. After this check the
                        // offset always advances by at least 8.
                        if (atomSize < headerSize || atomSize > fileSize - offset) {
                            return@execute promise.resolve(null)
                        }
                        if (atomType == "ftyp") {
                            if (atomSize - headerSize < 4L) return@execute promise.resolve(null)
                            val brandBytes = ByteArray(4)
                            // The file pointer sits just past the header, so these are the first 4
                            // payload bytes, the major brand. If several ftyp boxes appear, the
                            // last one decides.
                            file.readFully(brandBytes)
                            isMp4 = String(brandBytes, Charsets.US_ASCII) in listOf("isom", "iso2", "mp41", "mp42", "avc1")
                        }
                        // Fragmented files are rejected outright, even if a moov was already read.
                        if (atomType == "moof") return@execute promise.resolve(null)
                        if (atomType == "moov") {
                            val payloadSize = atomSize - headerSize
                            // A second moov, or a payload over 8 MiB, resolves null. The cap also
                            // keeps `toInt` and the allocation bounded.
                            if (moovBytes != null || payloadSize > 8L * 1024 * 1024) {
                                return@execute promise.resolve(null)
                            }
                            moovBytes = ByteArray(payloadSize.toInt()).also { file.readFully(it) }
                        }
                        offset += atomSize
                    }

                    // ftyp may come after moov, so the brand is only checked once the walk ends.
                    val encoded = if (!isMp4 || moovBytes == null) {
                        null
                    } else {
                        Base64.encodeToString(moovBytes, Base64.NO_WRAP)
                    }
                    promise.resolve(encoded)
                }
            } catch (_: Exception) {
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun readMp4Ranges(path: String, offsets: ReadableArray, length: Int, promise: Promise) {
        headerExecutor.execute {
            try {
                // Caps the buffer at 16 × 4096 = 64 KiB.
                if (length !in 1..16 || offsets.size() !in 1..4096) {
                    promise.resolve(null)
                    return@execute
                }
                RandomAccessFile(path, "r").use { file ->
                    val fileSize = file.length()
                    // Chunks are concatenated in request order; for example, offsets [0, 32] with
                    // length 4 give 8 bytes: file bytes 0–3, then 32–35.
                    val bytes = ByteArray(offsets.size() * length)
                    for (index in 0 until offsets.size()) {
                        val offsetValue = offsets.getDouble(index)
                        // Offsets arrive from JavaScript as doubles, so each one must be a
                        // non-negative whole number and its whole chunk must lie inside the file.
                        // One bad offset resolves null for the entire request.
                        if (offsetValue < 0 || offsetValue != Math.floor(offsetValue) ||
                            offsetValue + length > fileSize) {
                            promise.resolve(null)
                            return@execute
                        }
                        file.seek(offsetValue.toLong())
                        file.readFully(bytes, index * length, length)
                    }
                    promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
            } catch (_: Exception) {
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun patchMp4Timeline(
        path: String,
        offsets: ReadableArray,
        expected: ReadableArray,
        value: Double,
        promise: Promise
    ) {
        headerExecutor.execute {
            try {
                // The replacement must be a whole number from 1 to 2^32−1 so that it fits an
                // unsigned 32-bit word. Any failed check, or any exception below, resolves false.
                if (offsets.size() != 3 || expected.size() != 3 || value <= 0 ||
                    value != Math.floor(value) || value > 0xFFFFFFFFL) {
                    promise.resolve(false)
                    return@execute
                }
                RandomAccessFile(path, "rw").use { file ->
                    val fileSize = file.length()
                    var offset = 0L
                    var moovStart = -1L
                    var moovSize = 0L

                    while (offset < fileSize) {
                        if (fileSize - offset < 8) throw IllegalArgumentException("Truncated candidate")
                        file.seek(offset)
                        var atomSize = file.readInt().toLong() and 0xFFFFFFFFL
                        val typeBytes = ByteArray(4)
                        file.readFully(typeBytes)
                        val headerSize = when (atomSize) {
                            // If fewer than 16 bytes remain, readLong throws EOFException, and the
                            // catch turns that into false.
                            1L -> { atomSize = file.readLong(); 16L }
                            0L -> { atomSize = fileSize - offset; 8L }
                            else -> 8L
                        }
                        if (atomSize < headerSize || atomSize > fileSize - offset) {
                            throw IllegalArgumentException("Invalid candidate box")
                        }
                        val atomType = String(typeBytes, Charsets.US_ASCII)
                        if (atomType == "moov") {
                            moovSize = atomSize - headerSize
                            if (moovStart >= 0L || moovSize > 8L * 1024 * 1024) {
                                throw IllegalArgumentException("Unbounded moov")
                            }
                            // Points at the moov payload, not its header, so the caller's offsets
                            // are relative to the payload start.
                            moovStart = offset + headerSize
                        }
                        offset += atomSize
                    }
                    if (moovStart < 0L) throw IllegalArgumentException("Missing candidate moov")

                    val positions = LongArray(3)
                    for (index in 0 until 3) {
                        val relative = offsets.getDouble(index)
                        val expectedValue = expected.getDouble(index)
                        // Each word must fit wholly inside the payload; for example, moovSize 100
                        // allows relative offsets 0 to 96. Expected values must be valid unsigned
                        // 32-bit numbers.
                        if (relative < 0 || relative != Math.floor(relative) ||
                            relative + 4 > moovSize ||
                            expectedValue < 0 || expectedValue > 0xFFFFFFFFL ||
                            expectedValue != Math.floor(expectedValue)) {
                            throw IllegalArgumentException("Invalid timeline word")
                        }
                        positions[index] = moovStart + relative.toLong()
                        if (positions.take(index).contains(positions[index])) {
                            throw IllegalArgumentException("Duplicate timeline word")
                        }
                        file.seek(positions[index])
                        // All three words are checked against their expected values before
                        // anything is written, so a stale or mismatched file is left untouched.
                        if ((file.readInt().toLong() and 0xFFFFFFFFL) != expectedValue.toLong()) {
                            throw IllegalArgumentException("Stale timeline word")
                        }
                    }

                    val rawValue = value.toLong()
                    for (position in positions) {
                        file.seek(position)
                        // writeInt stores the low 32 bits big-endian. Truncating with toInt keeps
                        // the bit pattern for values at or above 2^31, which the masked read-back
                        // below compares as unsigned.
                        file.writeInt(rawValue.toInt())
                    }
                    // Reads every word back. A mismatch resolves false, even though the writes
                    // above have already happened.
                    for (position in positions) {
                        file.seek(position)
                        if ((file.readInt().toLong() and 0xFFFFFFFFL) != rawValue) {
                            throw IllegalStateException("Incomplete timeline write")
                        }
                    }
                    promise.resolve(true)
                }
            } catch (_: Exception) {
                promise.resolve(false)
            }
        }
    }

    /**
     * Uses double-checked locking on the class object because the flag is shared by all instances.
     * On failure the flag stays false, so the next execution tries again.
     */
    private fun ensureFontDirectoryConfigured() {
        if (fontsConfigured) return

        synchronized(FFmpegModule::class.java) {
            if (fontsConfigured) return

            try {
                // Tells FFmpegKit to use /system/fonts and maps common family names to fonts found
                // there.
                FFmpegKitConfig.setFontDirectoryList(
                    reactApplicationContext,
                    listOf("/system/fonts"),
                    mapOf(
                        "Arial" to "Roboto",
                        "Helvetica" to "Roboto",
                        "sans-serif" to "Roboto",
                        "Times New Roman" to "Noto Serif",
                        "Courier New" to "Droid Sans Mono",
                    ),
                )
                fontsConfigured = true
            } catch (error: Exception) {
                Log.w(TAG, "Unable to configure FFmpeg font directory", error)
            }
        }
    }

    @ReactMethod
    fun execute(command: String, executionId: String, promise: Promise) {
        executeInternal(command, executionId, probe = false, promise)
    }

    @ReactMethod
    fun probe(command: String, executionId: String, promise: Promise) {
        executeInternal(command, executionId, probe = true, promise)
    }

    private fun executeInternal(command: String, executionId: String, probe: Boolean, promise: Promise) {
        ensureFontDirectoryConfigured()

        // `completed` and the lock on `sessions` cover a completion callback that runs before
        // executeWithArgumentsAsync returns. In that case the registration at the end is skipped,
        // so no stale entry is left in the map.
        val completed = AtomicBoolean(false)
        val logTrimmed = AtomicBoolean(false)
        val commandArguments = try {
            FfmpegArguments.parse(command)
        } catch (error: IllegalArgumentException) {
            // A parse failure rejects before any session is created.
            promise.reject("ffmpeg_arguments", error.message)
            return
        }

        val session = FFmpegKit.executeWithArgumentsAsync(
            commandArguments,
            { session ->
                synchronized(sessions) {
                    completed.set(true)
                    sessions.remove(executionId)
                }
                // Waits up to 5000 ms for the logs. If they are blank, it falls back to the
                // failure stack trace, or else an empty string.
                val logs = session.getAllLogsAsString(5000).ifBlank { session.failStackTrace ?: "" }
                when {
                    // This is checked first, so a probe whose logs were trimmed is rejected even
                    // if FFmpeg succeeded.
                    probe && logTrimmed.get() ->
                        promise.reject("ffmpeg_probe_overflow", "ffmpeg_error")
                    ReturnCode.isSuccess(session.returnCode) -> promise.resolve(logs)
                    // FFmpeg given only an input exits with code 1 and this message after printing
                    // the input details. When "Input #" shows that the input was read, a probe
                    // treats this as success.
                    probe && session.returnCode?.value == 1 &&
                        logs.contains("At least one output file must be specified") &&
                        logs.contains("Input #") -> promise.resolve(logs)
                    ReturnCode.isCancel(session.returnCode) ->
                        promise.reject("ffmpeg_cancelled", "Conversion cancelled")
                    else -> promise.reject("ffmpeg_error", logs)
                }
            },
            { log ->
                val session = FFmpegKitConfig.getSession(log.sessionId)
                // Runs for each log line. The flag is set once `SessionLogBounds.trim` reports
                // true for this session.
                if (session != null && SessionLogBounds.trim(session)) {
                    logTrimmed.set(true)
                }
            },
            null,
        )
        // Only track the session if it has not already finished
        synchronized(sessions) {
            if (!completed.get()) {
                sessions[executionId] = session.sessionId
            }
        }
    }

    @ReactMethod
    fun cancel(executionId: String, promise: Promise) {
        // Cancels subtitle inspection and the FFmpeg session under the same id. An unknown id
        // changes nothing, and the promise always resolves null. Removing the entry here leaves
        // nothing for the completion callback to remove.
        subtitleInspector.cancel(executionId)
        sessions.remove(executionId)?.let { sessionId ->
            FFmpegKit.cancel(sessionId)
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun cancelAll(promise: Promise) {
        subtitleInspector.cancelAll()
        sessions.clear()
        // The no-argument cancel targets all FFmpegKit sessions, including ones no longer in
        // `sessions`.
        FFmpegKit.cancel()
        promise.resolve(null)
    }

}
