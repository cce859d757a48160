/*
 * Lists the streams of a media source (a bare path, a file URI or a content URI) for a
 * promise-based caller, tagged with a SHA-256 of the source's bytes. A pool thread reads the whole
 * source into the digest. It probes app-owned files in place and copies anything else into a cache
 * temp file first. It then starts ffprobe asynchronously and resolves with JSON holding the
 * revision hash and the streams array. Jobs live in a map keyed by caller id. Cancellation, a
 * 30-second timeout and the ffprobe callback all meet at the per-job lock, and every path ends in
 * cleanup.
 */
package com.mivadex.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.SessionLogBounds
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class SubtitleTrackInspector(private val context: ReactApplicationContext) {
  /**
   * Per-inspection state shared by the worker, the ffprobe callbacks, the main-thread timeout and
   * cancel; completed and session are read and written only under synchronized(job).
   */
  private class Job {
    var session: Long? = null
    val cancelled = AtomicBoolean(false)
    val timedOut = AtomicBoolean(false)
    var completed = false
    /**
     * Volatile so that cancel on another thread sees the stream currently being read and can close
     * it.
     */
    @Volatile var input: InputStream? = null
  }

  /**
   * Two threads hash or copy at once; further accepted jobs wait in the executor queue.
   */
  private val executor = Executors.newFixedThreadPool(2)
  private val handler = Handler(Looper.getMainLooper())
  private val jobs = ConcurrentHashMap<String, Job>()

  @Synchronized
  fun inspect(source: String, id: String, promise: Promise) {
    // The cap of 4 counts every job still in the map, including ones already waiting on ffprobe.
    if (id.isBlank() || id.length > 128 || jobs.size >= 4) {
      promise.reject("SUBTITLE_PROBE_BUSY", "SUBTITLE_PROBE_BUSY")
      return
    }
    val job = Job()
    // putIfAbsent reserves the id atomically, so a second request with a live id is rejected and
    // the first job is left alone.
    if (jobs.putIfAbsent(id, job) != null) {
      promise.reject("INVALID_SUBTITLE_SELECTION", "INVALID_SUBTITLE_SELECTION")
      return
    }
    // Checks completed under the job lock, so a probe whose callback already ran is never marked
    // timed out.
    val timeout = Runnable {
      synchronized(job) {
        if (!job.completed) {
          job.timedOut.set(true)
          cancel(id)
        }
      }
    }
    executor.execute {
      var temp: File? = null
      try {
        // A cancel that lands before the worker starts fails here and is rejected with the
        // cancelled code.
        check(!job.cancelled.get())
        val uri = Uri.parse(source)
        val scheme = uri.scheme
        // Canonical resolution means ".." segments or symlinks cannot make a path look as if it
        // sits under an app root; content URIs get null and are always copied.
        val canonical =
          when (scheme) {
            "file" -> File(requireNotNull(uri.path)).canonicalFile
            null -> File(source).canonicalFile
            else -> null
          }
        // Only files inside the app's own directories are probed in place; anything else is copied.
        val mediaFile =
          canonical?.takeIf { file ->
            val roots =
              listOf(context.cacheDir, context.filesDir) + context.getExternalFilesDirs(null).filterNotNull()
            // The appended separator keeps a sibling such as "cache2" from matching "cache".
            roots.any { root -> file.path.startsWith(root.canonicalPath + File.separator) }
          }
        // Taken before reading; a file with no readable revision fails the job.
        val sourceRevisionBefore =
          mediaFile?.let { requireNotNull(localRevision(it.path)) }
        val inspectionFile =
          mediaFile
            ?: File.createTempFile("subtitle-inspect-", ".media", context.cacheDir).also { temp = it }
        val input =
          when (scheme) {
            // For local files outside the roots, the canonical file is read here and copied into
            // the temp file.
            null, "file" -> FileInputStream(requireNotNull(canonical))
            "content" -> context.contentResolver.openInputStream(uri)
            else -> throw IllegalArgumentException("Unsupported source")
          } ?: throw IllegalArgumentException("Unreadable source")
        job.input = input
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        // Hashes the source, copying it into the temp file when one is used.
        input.use { source ->
          temp?.let { FileOutputStream(it).use { output ->
            val buffer = ByteArray(65536)
            var complete = false
            while (!job.cancelled.get()) {
              val read = source.read(buffer)
              if (read < 0) {
                complete = true
                break
              }
              // Needs more than 16 MiB beyond the chunk: a 65536-byte read requires over 16842752
              // usable bytes.
              check(inspectionFile.parentFile.usableSpace > read.toLong() + 16L * 1048576L)
              output.write(buffer, 0, read)
              digest.update(buffer, 0, read)
              total += read
            }
            // The loop only ends without complete when cancelled, so this check turns cancellation
            // into failure.
            check(complete)
          } } ?: run {
            val buffer = ByteArray(65536)
            var complete = false
            while (!job.cancelled.get()) {
              val read = source.read(buffer)
              if (read < 0) {
                complete = true
                break
              }
              digest.update(buffer, 0, read)
              total += read
            }
            check(complete)
          }
        }
        job.input = null
        // Empty sources fail, as does a cancel that arrived after the last read.
        check(total > 0L && !job.cancelled.get())
        // Rejects a local file whose revision changed while it was being hashed.
        check(mediaFile == null || localRevision(mediaFile.path) == sourceRevisionBefore)
        // Lowercase hex, 64 characters for SHA-256.
        val revision = digest.digest().joinToString("") { "%02x".format(it) }
        val truncated = AtomicBoolean(false)
        // Holding the lock while starting ffprobe makes the callback, timeout and cancel wait
        // until the session id is stored.
        synchronized(job) {
          check(!job.cancelled.get())
          // The timer starts only now, so hashing and copying time is not limited.
          handler.postDelayed(timeout, 30000)
          val session =
            FFprobeKit.executeWithArgumentsAsync(
              arrayOf(
                "-v", "quiet", "-protocol_whitelist", "file", "-show_entries",
                "stream=index,codec_type,codec_name:stream_tags=language,title", "-of", "json",
                "-i", inspectionFile.absolutePath,
              ),
              { result ->
                synchronized(job) {
                  // Clearing the session stops a later cancel from targeting a finished session.
                  job.completed = true
                  job.session = null
                  handler.removeCallbacks(timeout)
                }
                try {
                  // With "-of json", the probe result arrives through the session logs.
                  val logs = result.getAllLogsAsString(5000)
                  check(!job.cancelled.get() && !truncated.get())
                  check(ReturnCode.isSuccess(result.returnCode) && logs.length <= 2 * 1024 * 1024)
                  val streams = JSONObject(logs).getJSONArray("streams")
                  check(streams.length() <= 512)
                  // Also rejects results if the local file changed during probing.
                  check(mediaFile == null || localRevision(mediaFile.path) == sourceRevisionBefore)
                  promise.resolve(
                    JSONObject().put("revision", revision).put("streams", streams).toString(),
                  )
                } catch (_: Exception) {
                  rejectJob(job, promise)
                } catch (_: LinkageError) {
                  // A LinkageError yields the unavailable code unless a timeout or cancel takes
                  // precedence.
                  rejectJob(job, promise, true)
                } finally {
                  cleanup(timeout, id, job, temp)
                }
              },
              { log ->
                val logged = FFmpegKitConfig.getSession(log.sessionId)
                // A true result from SessionLogBounds.trim marks the output truncated, which fails
                // the result check.
                if (logged != null && SessionLogBounds.trim(logged)) truncated.set(true)
              },
            )
          if (!job.completed) job.session = session.sessionId
        }
      } catch (_: Exception) {
        // Covers failures before ffprobe starts, including a cancel caught under the lock.
        rejectJob(job, promise)
        cleanup(timeout, id, job, temp)
      } catch (_: LinkageError) {
        rejectJob(job, promise, true)
        cleanup(timeout, id, job, temp)
      }
    }
  }

  private fun rejectJob(job: Job, promise: Promise, unavailable: Boolean = false) {
    val code =
      when {
        // Timeout is checked first because the timeout path also sets cancelled through cancel.
        job.timedOut.get() -> "SUBTITLE_PROBE_TIMEOUT"
        job.cancelled.get() -> "SUBTITLE_PROBE_CANCELLED"
        unavailable -> "SUBTITLE_PROBE_UNAVAILABLE"
        else -> "SUBTITLE_PROBE_FAILED"
      }
    promise.reject(code, code)
  }

  private fun cleanup(timeout: Runnable, id: String, job: Job, temp: File?) {
    handler.removeCallbacks(timeout)
    // The two-argument remove deletes the entry only if it still maps to this job.
    jobs.remove(id, job)
    temp?.delete()
  }

  fun cancel(id: String) {
    val job = jobs[id] ?: return
    job.cancelled.set(true)
    try {
      job.input?.close()
    } catch (_: Exception) {
    }
    // Under the lock, so it cannot interleave with the session id being stored or cleared.
    synchronized(job) { job.session?.let(FFmpegKit::cancel) }
  }

  fun cancelAll() {
    // Iterates a snapshot of the keys, since jobs remove themselves concurrently.
    jobs.keys.toList().forEach(::cancel)
  }

  fun localRevision(path: String): String? =
    PreviewFileRevision.read(path)
      ?: try {
        val file = File(path)
        // Fallback revision is path, length and modification time, for example
        // "/x/a.mkv:1024:1700"; missing, empty or failing files give null.
        if (file.isFile && file.length() > 0) "${file.canonicalPath}:${file.length()}:${file.lastModified()}" else null
      } catch (_: Exception) {
        null
      }
}
