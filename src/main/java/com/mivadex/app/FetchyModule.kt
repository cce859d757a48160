/*
 * Bridges React Native to OkDownload by turning each request map into a single-connection
 * DownloadTask keyed by the caller's id, then reporting metadata, progress, completion and error
 * events to JavaScript. makeRequest stores the task and the original request, and the listener
 * from getListener records response headers in connectEnd. At taskEnd the listener either clears
 * the id's tracking, schedules a backoff retry that retryDownload rebuilds from the stored
 * request, or inspects the file and reports the result. Cancellation uses a counter per
 * downloadUid: cancelByDownloadUid increments it, and any request stamped with an older value is
 * dropped silently at taskEnd or before a retry enqueues. All shared maps are ConcurrentHashMaps
 * keyed by request id, and retryLifecycleLock serializes registration, re-enqueueing and counter
 * increments.
 */
package com.mivadex.app

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Each request id owns entries spread across taskStore, originalRequests,
 * requestCancellationGenerations and the retry maps. The terminal paths below remove these
 * together, so a change to one path should keep its set of removed maps in step with the others.
 */
class FetchyModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * These are offsets from the start, not gaps: inspectDownloadedFile sleeps the difference
     * between neighbours, so it waits 0, 50, 100 and 150 ms before its four reads, 300 ms in
     * total.
     */
    private val completionInspectionDelays = longArrayOf(0L, 50L, 150L, 300L)
    /**
     * Runs post-completion inspection so its sleeps and reads stay off the OkDownload callback
     * thread; two threads let two completions inspect at once.
     */
    private val completionExecutor = Executors.newFixedThreadPool(2)
    /**
     * One thread hosts every cancelByDownloadUid wait loop, so waits for different uids run one
     * after another, and each deadline starts only when its loop is picked up.
     */
    private val cancellationExecutor = Executors.newSingleThreadExecutor()
    /**
     * cancellationTimeoutMs bounds the whole wait, writerQuietPeriodMs is how long candidate files
     * must keep the same length and mtime, and cancellationPollMs is the sleep between checks.
     */
    private val cancellationTimeoutMs = 2000L
    private val writerQuietPeriodMs = 300L
    private val cancellationPollMs = 50L
    /**
     * Keyed by the caller-supplied request id, not OkDownload's task id. It holds only tasks that
     * are currently enqueued, so a request waiting for a retry is missing here and present in
     * pendingRetryDownloadUids.
     */
    private val taskStore = ConcurrentHashMap<Int, DownloadTask>()
    /**
     * Holds the last emission time per request for throttling progress; an absent entry reads as
     * 0, so the first eligible progress callback always emits.
     */
    private val lastProgressUpdate = ConcurrentHashMap<Int, Long>()
    private val progressUpdateInterval = 200L // 200ms
    private val retryAttempts = ConcurrentHashMap<Int, Int>() // taskId -> retry count
    /**
     * An entry marks a request that sits between a retryable failure and its delayed re-enqueue;
     * action and cancelByDownloadUid use it to find retries that have no live task.
     */
    private val pendingRetryDownloadUids = ConcurrentHashMap<Int, Int>() // taskId -> downloadUid
    /**
     * Guards the check-then-register steps in makeRequest, retryDownload and
     * clearRetryTrackingForGeneration, and the counter increment in cancelByDownloadUid, so a
     * cancel cannot fall between a generation check and the enqueue.
     */
    private val retryLifecycleLock = Any()
    /**
     * Counter per downloadUid, read as 0 when absent; each cancelByDownloadUid call increments it
     * by one.
     */
    private val downloadCancellationGenerations = ConcurrentHashMap<Int, Long>()
    /**
     * Holds the uid's counter value at the time each request was made. A request is current only
     * while this equals the uid's counter: for example, stamped 0, then one cancel raises the
     * counter to 1 and the request is stale.
     */
    private val requestCancellationGenerations = ConcurrentHashMap<Int, Long>()
    private val maxRetryAttempts = 3
    /**
     * With 3 attempts and a 1000 ms base, the retries wait 1000, 2000 and 4000 ms.
     */
    private val baseRetryDelay = 1000L // 1 second base delay

     // Store original request data for retries
     private val originalRequests = ConcurrentHashMap<Int, ReadableMap>() // taskId -> original request data
     /**
      * Written by connectEnd and connectTrialEnd, then read at taskEnd to decide whether to retry
      * and to fill the event payloads; it is removed before each retry so that old headers do not
      * carry over.
      */
     private val responseMetadata = ConcurrentHashMap<Int, ResponseMetadata>() // taskId -> last response metadata

  override fun getName(): String {
    return "FetchyModule"
  }

  // Clean up when module is destroyed (app closing)
  override fun invalidate() {
    // cleanup runs first so tasks are cancelled before the executors stop; shutdownNow interrupts
    // a running cancel wait, which then breaks out and resolves false.
    cleanup()
    completionExecutor.shutdownNow()
    cancellationExecutor.shutdownNow()
    super.invalidate()
  }

  // Cleanup method to cancel all active tasks and free resources
  private fun cleanup() {
    // Cancel all active tasks
    taskStore.keys.toList().forEach { taskId ->
      try {
        // Cancel leads to a taskEnd that may arrive after the maps below are cleared; the listener
        // then finds no generation stamp, treats the request as stale and only removes entries
        // that are already gone.
        taskStore[taskId]?.cancel()
      } catch (e: Exception) {
        println("Error canceling task $taskId: ${e.message}")
      }
    }

    // Clear all data structures
    taskStore.clear()
    lastProgressUpdate.clear()
    retryAttempts.clear()
    // With pending retries and stamps cleared, any retry runnable already posted to the main
    // looper finds no entry and does nothing.
    pendingRetryDownloadUids.clear()
    // Once the counters are absent they read as 0, so a later request for the same uid is stamped
    // 0 again.
    downloadCancellationGenerations.clear()
    requestCancellationGenerations.clear()
    originalRequests.clear()
    responseMetadata.clear()
  }

    @ReactMethod
    fun makeRequest(requestObject: ReadableMap, promise: Promise) {
        try {
            // A missing url or filePath throws at !! and is caught below as REQUEST_ERROR;
            // downloadUid arrives as a string, so a non-numeric value also fails here.
            val url = requestObject.getString("url")!!
            val filePath = requestObject.getString("filePath")!!
            val headers = requestObject.getMap("headers")
            // downloadUid becomes the task tag and groups requests for cancelByDownloadUid; id is
            // the caller's key into every map and is what the promise resolves with.
            val downloadUid = requestObject.getString("downloadUid")?.toInt() ?: 0
            val id = requestObject.getInt("id")

             // Validate URL format
             if (!isValidUrl(url)) {
               promise.reject("INVALID_URL", "Invalid URL format: $url")
               return
             }

             // One block: OkDownload 1.0.7's multi-block sync thread dies on API 29+ and the task never ends.
             val builder = DownloadTask.Builder(url, File(filePath))
               .setConnectionCount(1)
               .setMinIntervalMillisCallbackProcess(3000)

            if (headers != null) {
               val headersMap = headers.toHashMap()
               if (headersMap != null) {
                 for (entry in headersMap) {
                   val key = entry.key
                   // Header values that are not strings are skipped without a message; strings
                   // that fail validation are skipped with a log line rather than failing the
                   // whole request.
                   val value = entry.value as? String
                   if (value != null) {
                     // Validate header key and value
                     if (isValidHeaderValue(key, value)) {
                       builder.addHeader(key, value)
                     } else {
                       println("Warning: Invalid header value for key '$key'")
                     }
                   }
                 }
               }
            }

            val task = builder.build()
            // Every listener callback and the cancel matching read this tag back as an Int.
            task.setTag(downloadUid)
            // Stamping and enqueueing under the lock means a concurrent cancelByDownloadUid either
            // increments before the stamp, so this request survives, or after the task is in
            // taskStore, so the cancel sees it.
            synchronized(retryLifecycleLock) {
                // For example, after two cancels for uid 7 the stamp is 2, and only a third cancel
                // makes this request stale.
                val cancellationGeneration = downloadCancellationGenerations[downloadUid] ?: 0L
                originalRequests[id] = requestObject
                requestCancellationGenerations[id] = cancellationGeneration
                taskStore[id] = task
                try {
                    // A new listener is made per enqueue; it closes over id rather than the task,
                    // so a retry reuses the same map keys.
                    task.enqueue(getListener(id))
                } catch (e: Exception) {
                    // Rolling back on enqueue failure leaves no entry for the id before the error
                    // reaches the promise.
                    taskStore.remove(id)
                    originalRequests.remove(id)
                    requestCancellationGenerations.remove(id)
                    throw e
                }
            }
            // Resolves as soon as the task is queued; the download's outcome arrives later as
            // events.
            promise.resolve(id)
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject("REQUEST_ERROR", "Failed to create download request: ${e.message}")
        }
    }

  /**
   * Accepts only strings that OkHttp parses as http or https URLs; blank input returns false at
   * once.
   */
  private fun isValidUrl(url: String): Boolean {
    return try {
        if (url.isBlank()) {
            return false
        }

        url.toHttpUrlOrNull() != null
    } catch (e: Exception) {
        false
    }
  }

  /**
   * Keys allow only character codes 33–126, so spaces and control characters fail. Values allow
   * 32–126 plus tab, so any non-ASCII character fails: for example, 'é' (233) causes the header to
   * be rejected.
   */
  private fun isValidHeaderValue(key: String, value: String): Boolean {
    return try {
        if (key.isEmpty()) return false
        for (char in key) {
            if (char.code < 33 || char.code > 126) return false
        }
        for (char in value) {
            if (char == '\t') continue
            if (char.code < 32 || char.code > 126) return false
        }

        true
    } catch (e: Exception) {
        false
    }
  }

    /**
     * Header names match without regard to case, and repeated values join with ", ". A missing
     * header gives an empty string, so ResponseMetadata fields are never null.
     */
    private fun responseHeader(headers: Map<String, List<String>>, name: String): String {
        return headers.entries
            .firstOrNull { it.key.equals(name, ignoreCase = true) }
            ?.value
            ?.joinToString(", ") ?: ""
    }

    /**
     * True when cf-mitigated mentions a challenge, or when the status is 403 or 503 and the Server
     * header contains the vendor string checked below; such failures are never retried.
     */
    private fun isChallengeResponse(metadata: ResponseMetadata?): Boolean {
        if (metadata == null) return false
        if (metadata.cfMitigated.contains("challenge", ignoreCase = true)) return true
        return (metadata.statusCode == 403 || metadata.statusCode == 503) &&
            metadata.server.contains("cloudflare", ignoreCase = true)
    }

    /**
     * A null metadata gives a null status, which is not in the range, so a response with no
     * captured headers counts as retryable.
     */
    private fun isClientErrorResponse(metadata: ResponseMetadata?): Boolean =
        metadata?.statusCode in 400..499

    /**
     * Returns MEDIA or INVALID from the first read that succeeds, using up to PROBE_BYTES bytes
     * judged by MediaPayloadInspector. It returns UNREADABLE only when every scheduled read fails;
     * with retryRead false there is a single immediate read.
     */
    private fun inspectDownloadedFile(
        file: File?,
        expectedLength: Long = 0L,
        retryRead: Boolean = false,
        contentType: String = "",
        mediaPayloadMode: MediaPayloadInspector.Mode = MediaPayloadInspector.Mode.GENERIC
    ): FileInspection {
        val inspectionDelays = if (retryRead) completionInspectionDelays else longArrayOf(0L)
        var lastFailure = "Downloaded file is unavailable"
        var previousDelay = 0L

        for (delay in inspectionDelays) {
            // Because the delays are offsets, moving from 50 to 150 sleeps 100 ms.
            val waitMs = (delay - previousDelay).coerceAtLeast(0L)
            if (waitMs > 0L) {
                try {
                    Thread.sleep(waitMs)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // Setting the interrupt flag again keeps the interruption visible to the
                    // executor thread, and the remaining reads are abandoned.
                    return FileInspection(FileInspectionStatus.UNREADABLE, false, false, "Downloaded file inspection was interrupted")
                }
            }
            previousDelay = delay

            try {
                if (file == null || !file.exists() || !file.isFile) {
                    lastFailure = "Downloaded file does not exist"
                    continue
                }

                val actualLength = file.length()
                // A non-null message means the length check failed; this pass is spent, and a
                // later pass may see a different length.
                MediaPayloadInspector.validateExpectedLength(actualLength, expectedLength)?.let {
                    lastFailure = it
                    continue
                }
                val prefix = ByteArray(MediaPayloadInspector.PROBE_BYTES)
                var read = 0
                // Reads in a loop because one read call may return fewer bytes than asked for; a
                // short file stops at end of stream with read below the buffer size.
                file.inputStream().use { input ->
                    while (read < prefix.size) {
                        val count = input.read(prefix, read, prefix.size - read)
                        if (count <= 0) break
                        read += count
                    }
                }
                if (read == 0) {
                    lastFailure = "Downloaded file could not be read"
                    continue
                }

                // copyOf trims the unused buffer tail so the inspector sees only bytes that were
                // actually read.
                val inspection = MediaPayloadInspector.inspect(prefix.copyOf(read), contentType, mediaPayloadMode)
                return FileInspection(
                    if (inspection.accepted) FileInspectionStatus.MEDIA else FileInspectionStatus.INVALID,
                    looksLikeHtml = inspection.looksLikeHtml,
                    challengeMarkup = inspection.challengeMarkup,
                    failureReason = inspection.failureReason,
                    recognizedMedia = inspection.classification == MediaPayloadInspector.Classification.RECOGNIZED_MEDIA,
                    invalidPayload = !inspection.accepted
                )
            } catch (e: Exception) {
                // An exception such as an I/O error spends this pass, and the loop moves on to the
                // next delay.
                lastFailure = e.message ?: "Downloaded file could not be inspected"
            }
        }

        return FileInspection(FileInspectionStatus.UNREADABLE, false, false, lastFailure)
    }

    /**
     * Header fields are added only when metadata was captured, but the four inspection flags are
     * always present.
     */
    private fun putResponseDetails(payload: WritableMap, metadata: ResponseMetadata?, inspection: FileInspection) {
        if (metadata != null) {
            payload.putInt("statusCode", metadata.statusCode)
            payload.putString("server", metadata.server)
            payload.putString("cfMitigated", metadata.cfMitigated)
            payload.putString("contentType", metadata.contentType)
            payload.putString("retryAfter", metadata.retryAfter)
        }
        payload.putBoolean("looksLikeHtml", inspection.looksLikeHtml)
        payload.putBoolean("challengeMarkup", inspection.challengeMarkup)
        payload.putBoolean("recognizedMedia", inspection.recognizedMedia)
        payload.putBoolean("invalidPayload", inspection.invalidPayload)
    }

    /**
     * Echoes the caller's optional attempt number in events. It is read from the stored request,
     * so it is null once the id's tracking is cleared; taskEnd therefore reads it before clearing.
     */
    private fun requestAttempt(taskId: Int): Double? {
        val request = originalRequests[taskId] ?: return null
        return if (request.hasKey("attempt") && !request.isNull("attempt")) {
            request.getDouble("attempt")
        } else {
            null
        }
    }

    /**
     * An absent, null or unparsable mediaPayloadMode falls back to GENERIC.
     */
    private fun requestMediaPayloadMode(taskId: Int): MediaPayloadInspector.Mode {
        val request = originalRequests[taskId] ?: return MediaPayloadInspector.Mode.GENERIC
        return if (request.hasKey("mediaPayloadMode") && !request.isNull("mediaPayloadMode")) {
            try {
                MediaPayloadInspector.parseMode(request.getString("mediaPayloadMode"))
            } catch (_: Exception) {
                MediaPayloadInspector.Mode.GENERIC
            }
        } else {
            MediaPayloadInspector.Mode.GENERIC
        }
    }

    private fun putAttempt(payload: WritableMap, attempt: Double?) {
        if (attempt != null) {
            payload.putDouble("attempt", attempt)
        }
    }

    /**
     * A null stamp means the request is already untracked, so it counts as stale; an absent uid
     * counter reads as 0, which matches a request made before any cancel.
     */
    private fun isCancellationGenerationCurrent(downloadUid: Int, generation: Long?): Boolean =
        generation != null && (downloadCancellationGenerations[downloadUid] ?: 0L) == generation

    /**
     * Clears the id only while its stamp still equals generation, so a newer makeRequest that
     * reuses the same id keeps its state.
     */
    private fun clearRetryTrackingForGeneration(taskId: Int, generation: Long) {
        synchronized(retryLifecycleLock) {
            if (requestCancellationGenerations[taskId] != generation) return

            taskStore.remove(taskId)
            lastProgressUpdate.remove(taskId)
            retryAttempts.remove(taskId)
            pendingRetryDownloadUids.remove(taskId)
            originalRequests.remove(taskId)
            requestCancellationGenerations.remove(taskId)
            responseMetadata.remove(taskId)
        }
    }

    /**
     * Holds header values captured per connection; an empty string stands for a missing header.
     */
    private data class ResponseMetadata(
        val statusCode: Int,
        val server: String,
        val cfMitigated: String,
        val contentType: String,
        val retryAfter: String
    )

    /**
     * MEDIA leads to download-completed; INVALID and UNREADABLE become download-error with
     * endCause INVALID_RESPONSE or INSPECTION_FAILED.
     */
    private enum class FileInspectionStatus {
        MEDIA,
        INVALID,
        UNREADABLE
    }


  /**
   * Each listener serves one request id for one enqueue. totalLength lives in the listener, so a
   * retry's new listener starts at 0 until its own infoReady.
   */
  private fun getListener(taskId: Int): DownloadListener4WithSpeed {
    return object : DownloadListener4WithSpeed() {
        private var totalLength = 0L

        override fun taskStart(task: DownloadTask) {}

        override fun connectStart(
          task: DownloadTask,
          blockIndex: Int,
          requestHeaders: MutableMap<String, MutableList<String>>
        ) {
          // Not used
        }

        override fun infoReady(task: DownloadTask, info: BreakpointInfo,
                               fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
          // A total of 0 (unknown size) keeps progress from emitting any events.
          totalLength = info.totalLength
          val payload = Arguments.createMap()
          payload.putInt("downloadUid", task.tag as Int)
          payload.putDouble("totalBytes", totalLength.toDouble())
          putAttempt(payload, requestAttempt(taskId))
          emitEvent("download-metadata", payload)
        }

        override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
          // Not used
        }

        override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
          // Skips callbacks before the size is known, without a speed sample, or at offset 0; the
          // first check also prevents dividing by zero below.
          if (totalLength == 0L || taskSpeed.speed() == null || currentOffset == 0L) {
             return
          }

          val currentTime = System.currentTimeMillis()
          val lastUpdate = lastProgressUpdate[taskId] ?: 0L
          // Uses integer math with the multiply first: 512000 of 2048000 bytes gives
          // 100*512000/2048000 = 25, where dividing first would give 0.
          val progress = (100 * currentOffset / totalLength).toInt()

          // Only emit progress if interval has passed or download is complete
          if (currentTime - lastUpdate >= progressUpdateInterval || progress >= 100) {
             // The timestamp changes only when an event is sent, so throttling counts from the
             // last sent event. For callbacks 150 and 250 ms after it, only the second is sent,
             // unless the first has already reached 100.
             lastProgressUpdate[taskId] = currentTime
             val downloadSpeed = taskSpeed.speed()
             val payload = Arguments.createMap()
             payload.putInt("downloadUid", task.tag as Int)
             payload.putInt("id", taskId)
             payload.putInt("progress", progress)
             // speed() returns a text value, which is passed on unchanged.
             payload.putString("downloadSpeed", downloadSpeed)
             payload.putDouble("receivedBytes", currentOffset.toDouble())
             putAttempt(payload, requestAttempt(taskId))
             emitEvent("download-progress", payload)
          }
        }

        override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {
          // Not used
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
          // These values are read before any clearing because the maps below are emptied on every
          // path.
          val responseMetadata = responseMetadata[taskId]
          val attempt = requestAttempt(taskId)
          val mediaPayloadMode = requestMediaPayloadMode(taskId)
          val payloadDownloadUid = task.tag as Int
          val cancellationGeneration = requestCancellationGenerations[taskId]
          // A stale request, meaning one cancelled by uid after it was stamped or one already
          // untracked, ends silently with all its entries removed, whatever the cause.
          if (!isCancellationGenerationCurrent(payloadDownloadUid, cancellationGeneration)) {
            taskStore.remove(taskId)
            lastProgressUpdate.remove(taskId)
            retryAttempts.remove(taskId)
            pendingRetryDownloadUids.remove(taskId)
            originalRequests.remove(taskId)
            requestCancellationGenerations.remove(taskId)
            this@FetchyModule.responseMetadata.remove(taskId)
            return
          }

          when (cause) {
            EndCause.COMPLETED -> {
              // Capture task values before clearing tracking.
              val capturedFile = task.file
              val capturedFilePath = task.file?.absolutePath
              val capturedUrl = task.url
              val capturedTotalBytes = totalLength
              // Tracking is cleared before inspection, so an action or cancel arriving while the
              // file is being inspected no longer sees this id, and the result event is still
              // sent.
              taskStore.remove(taskId)
              lastProgressUpdate.remove(taskId)
              retryAttempts.remove(taskId)
              pendingRetryDownloadUids.remove(taskId)
              originalRequests.remove(taskId)
              requestCancellationGenerations.remove(taskId)
              this@FetchyModule.responseMetadata.remove(taskId)
              // Inspect off the completion callback, re-reading the file after short delays.
              try {
                completionExecutor.execute {
                  val inspection = inspectDownloadedFile(
                    capturedFile,
                    capturedTotalBytes,
                    retryRead = true,
                    contentType = responseMetadata?.contentType.orEmpty(),
                    mediaPayloadMode = mediaPayloadMode
                  )
                  val payload = Arguments.createMap()
                  payload.putInt("downloadUid", payloadDownloadUid)
                  payload.putInt("id", taskId)
                  payload.putString("filePath", capturedFilePath)
                  payload.putString("url", capturedUrl)
                  putAttempt(payload, attempt)
                  putResponseDetails(payload, responseMetadata, inspection)
                  if (inspection.status != FileInspectionStatus.MEDIA) {
                    payload.putString("realCause", inspection.failureReason)
                    payload.putString(
                      "endCause",
                      if (inspection.status == FileInspectionStatus.UNREADABLE) {
                        "INSPECTION_FAILED"
                      } else {
                        "INVALID_RESPONSE"
                      }
                    )
                    emitEvent("download-error", payload)
                  } else {
                    emitEvent("download-completed", payload)
                  }
                }
              } catch (_: RejectedExecutionException) {
                // Executor is shut down; skip inspection.
              }
            }

            // SAME_TASK_BUSY is treated like a transfer error and may be retried.
            EndCause.ERROR, EndCause.SAME_TASK_BUSY -> {
              // Inspects right away on the callback thread with a single read; if a partial file
              // reads as an invalid payload, no retry is made.
              val inspection = inspectDownloadedFile(
                task.file,
                contentType = responseMetadata?.contentType.orEmpty(),
                mediaPayloadMode = mediaPayloadMode
              )
              // Check if we should retry
              val currentRetryCount = retryAttempts[taskId] ?: 0
              // A retry needs all of these: no challenge, no 4xx status, a payload not classed
              // INVALID (UNREADABLE still retries), no challenge markup, fewer than three retries
              // so far, and the stored request. For example, a 503 without challenge headers and a
              // missing file does retry.
              val shouldRetry = !isChallengeResponse(responseMetadata) &&
                !isClientErrorResponse(responseMetadata) &&
                inspection.status != FileInspectionStatus.INVALID &&
                !inspection.challengeMarkup &&
                currentRetryCount < maxRetryAttempts &&
                originalRequests.containsKey(taskId)
              if (shouldRetry) {
                // Increment retry count
                retryAttempts[taskId] = currentRetryCount + 1

                // Remove from active tasks temporarily
                taskStore.remove(taskId)
                lastProgressUpdate.remove(taskId)
                this@FetchyModule.responseMetadata.remove(taskId)
                // Marking the id as pending lets action and cancelByDownloadUid drop a retry that
                // has no task yet; originalRequests and the stamp stay so that retryDownload can
                // rebuild the task.
                pendingRetryDownloadUids[taskId] = payloadDownloadUid

                // Calculate exponential backoff delay
                val delayMs = baseRetryDelay * (1 shl currentRetryCount) // 2^retryCount * baseDelay

                // Schedule retry after delay
                Handler(Looper.getMainLooper()).postDelayed({
                  // Runs on the main thread after 1000, 2000 or 4000 ms for prior counts 0, 1 and
                  // 2. The maps are read again here, so a cancel, action or cleanup during the
                  // delay either stops the runnable or leads retryDownload to discard it.
                  val pendingUid = pendingRetryDownloadUids[taskId]
                  val generation = requestCancellationGenerations[taskId]
                  if (pendingUid != null && generation != null) {
                    retryDownload(taskId, pendingUid, generation)
                  }
                }, delayMs)

              } else {
                // Not retryable, emit error
                taskStore.remove(taskId)
                lastProgressUpdate.remove(taskId)
                retryAttempts.remove(taskId)
                pendingRetryDownloadUids.remove(taskId)
                originalRequests.remove(taskId)
                requestCancellationGenerations.remove(taskId)
                this@FetchyModule.responseMetadata.remove(taskId)

                val payload = Arguments.createMap()
                payload.putInt("downloadUid", task.tag as Int)
                payload.putString("filePath", task.file?.absolutePath ?: "")
                payload.putString("url", task.url)

                // Present only when at least one retry ran before this final failure.
                if (currentRetryCount > 0) {
                  payload.putInt("retryAttempts", currentRetryCount)
                  payload.putString("errorReason", "Max retry attempts ($maxRetryAttempts) exceeded")
                }

                // When OkDownload gives no exception message, the end cause name stands in as
                // realCause.
                payload.putString("realCause", realCause?.message ?: cause.name)
                payload.putString("endCause", cause.name)
                putAttempt(payload, attempt)
                putResponseDetails(payload, responseMetadata, inspection)

                emitEvent("download-error", payload)
              }
            }

            else -> {
              // A current request reaches this branch when cancelled another way, such as through
              // action, because cancelByDownloadUid makes its requests stale before cancelling
              // them.
              if (cause == EndCause.CANCELED) {
                // Remove from all tracking when manually canceled
                taskStore.remove(taskId)
                lastProgressUpdate.remove(taskId)
                retryAttempts.remove(taskId)
                pendingRetryDownloadUids.remove(taskId)
                originalRequests.remove(taskId)
                requestCancellationGenerations.remove(taskId)
                this@FetchyModule.responseMetadata.remove(taskId)
              } else {
                // Other error types - emit immediately without retry
                val inspection = inspectDownloadedFile(
                  task.file,
                  contentType = responseMetadata?.contentType.orEmpty(),
                  mediaPayloadMode = mediaPayloadMode
                )
                // Every other end cause is reported once with its inspection details and is never
                // retried.
                taskStore.remove(taskId)
                lastProgressUpdate.remove(taskId)
                retryAttempts.remove(taskId)
                pendingRetryDownloadUids.remove(taskId)
                originalRequests.remove(taskId)
                requestCancellationGenerations.remove(taskId)
                this@FetchyModule.responseMetadata.remove(taskId)

                val payload = Arguments.createMap()
                payload.putInt("downloadUid", task.tag as Int)
                payload.putString("filePath", task.file?.absolutePath ?: "")
                payload.putString("url", task.url)
                payload.putString("realCause", realCause?.message ?: cause.name)
                payload.putString("endCause", cause.name)
                putAttempt(payload, attempt)
                putResponseDetails(payload, responseMetadata, inspection)
                emitEvent("download-error", payload)
              }
            }
          }
        }

        override fun connectEnd(
          task: DownloadTask,
          blockIndex: Int,
          responseCode: Int,
          responseHeaders: MutableMap<String, MutableList<String>>
        ) {
          // Overwrites on every connection, so the last response seen for this attempt wins; the
          // trial connection and the download connection both write here.
          responseMetadata[taskId] = ResponseMetadata(
            statusCode = responseCode,
            server = responseHeader(responseHeaders, "server"),
            cfMitigated = responseHeader(responseHeaders, "cf-mitigated"),
            contentType = responseHeader(responseHeaders, "content-type"),
            retryAfter = responseHeader(responseHeaders, "retry-after")
        )
        }

        // The trial connection is answered first; a refused trial ends the task before connectEnd.
        override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) =
          connectEnd(task, 0, responseCode, responseHeaders)
      }
  }



  /**
   * Events go out through emitEvent whether or not any listeners are registered.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  fun removeListeners(eventName: String) {
    // Keep: Required for RN built in Event Emitter Calls.
  }


  /**
   * Both pause and cancel call cancel, so a paused task ends with CANCELED and taskEnd removes its
   * tracking; any other action string is ignored. With no live task, a pending retry for the id is
   * dropped so that its delayed runnable finds nothing.
   */
  @ReactMethod
  fun action(action: String, id: Int) {
    val task = taskStore[id]
    if (task != null) {
      when (action) {
        "pause", "cancel" -> task.cancel()
      }
    } else if (pendingRetryDownloadUids.remove(id) != null) {
      lastProgressUpdate.remove(id)
      retryAttempts.remove(id)
      originalRequests.remove(id)
      requestCancellationGenerations.remove(id)
      responseMetadata.remove(id)
    }
  }

  @ReactMethod
  fun cancelByDownloadUid(downloadUid: Int, promise: Promise) {
    // The increment happens under the lock, so every request stamped before it has a lower
    // generation and is treated as cancelled, while makeRequest calls after it keep running.
    val cancelledGeneration = synchronized(retryLifecycleLock) {
      val current = downloadCancellationGenerations[downloadUid] ?: 0L
      downloadCancellationGenerations[downloadUid] = current + 1L
      current + 1L
    }

    // Takes a snapshot of the keys; tasks added later for this uid carry the new generation.
    val taskIds = taskStore.keys.toList()
    val candidateFilePaths = mutableSetOf<String>()

    // Collect file paths of active tasks for this downloadUid
    taskIds.forEach { taskId ->
      val task = taskStore[taskId]
      if (task?.tag == downloadUid) {
        // Do not capture File/InputStream objects here. Just record the path to check.
        task?.file?.absolutePath?.let { candidateFilePaths.add(it) }
      }
    }

    // Pending retries have no task, so their file path is taken from the stored request.
    pendingRetryDownloadUids.filterValues { it == downloadUid }.forEach { (taskId, _) ->
      originalRequests[taskId]?.let { request ->
        if (request.hasKey("filePath") && !request.isNull("filePath")) {
          request.getString("filePath")?.let { candidateFilePaths.add(it) }
        }
      }
    }

    // Also gather file paths from stored request data
    originalRequests.values.forEach { request ->
      val requestDownloadUid = if (request.hasKey("downloadUid") && !request.isNull("downloadUid")) {
          // The stored downloadUid is a string; a non-numeric value gives null and never matches.
          request.getString("downloadUid")?.toIntOrNull()
      } else {
          null
      }
      if (requestDownloadUid == downloadUid && request.hasKey("filePath") && !request.isNull("filePath")) {
        request.getString("filePath")?.let { candidateFilePaths.add(it) }
      }
    }

    // Cancel requested tasks immediately, without waiting for file IO
    for (taskId in taskIds) {
      try {
        val task = taskStore[taskId]
        if (task?.tag == downloadUid) {
          // The taskEnd that follows sees the raised counter and removes this request's entries
          // without sending an event.
          task.cancel()
        }
      } catch (e: Exception) {
        // Ignore cancel errors
      }
    }

    // Removing pending retries here leaves their delayed runnables nothing to act on.
    pendingRetryDownloadUids.filterValues { it == downloadUid }.keys.toList().forEach { taskId ->
      pendingRetryDownloadUids.remove(taskId)
      lastProgressUpdate.remove(taskId)
      retryAttempts.remove(taskId)
      originalRequests.remove(taskId)
      requestCancellationGenerations.remove(taskId)
      responseMetadata.remove(taskId)
    }

    // Keep cancellation bounded: wait until no task for this downloadUid remains and the candidate
    // files stop changing. Resolve `false` on timeout or interruption.
    try {
      // The wait runs on its own single thread so the bridge call returns at once. The promise
      // resolves true only after no task or pending retry for this uid from before the cancel has
      // been seen and every candidate file's length and mtime stayed unchanged for
      // writerQuietPeriodMs. It resolves false after cancellationTimeoutMs or on interruption.
      cancellationExecutor.execute {
        var cleanupComplete = false
        val deadline = System.currentTimeMillis() + cancellationTimeoutMs
        // Maps each path to a pair of length and mtime, with -1 and -1 for a missing file; the
        // null start forces at least one more poll before the quiet period can begin.
        var previousActivity: Map<String, Pair<Long, Long>>? = null
        var quietSince = 0L
        // A request made after this cancel carries the new generation and is left running.
        val cancelled = { taskId: Int -> (requestCancellationGenerations[taskId] ?: 0L) < cancelledGeneration }

        while (System.currentTimeMillis() < deadline) {
          // Cancel is repeated on stale tasks at every poll, which catches any that a retry
          // enqueued after the first pass.
          val taskEntries = taskStore.entries.toList().filter { it.value.tag == downloadUid && cancelled(it.key) }
          taskEntries.forEach { entry ->
            entry.value.file?.absolutePath?.let { candidateFilePaths.add(it) }
            try {
              entry.value.cancel()
            } catch (_: Exception) {
            }
          }

          pendingRetryDownloadUids.filterValues { it == downloadUid }.keys.filter(cancelled).forEach { taskId ->
            originalRequests[taskId]?.let { request ->
              if (request.hasKey("filePath") && !request.isNull("filePath")) {
                request.getString("filePath")?.let { candidateFilePaths.add(it) }
              }
            }
            pendingRetryDownloadUids.remove(taskId)
            lastProgressUpdate.remove(taskId)
            retryAttempts.remove(taskId)
            originalRequests.remove(taskId)
            requestCancellationGenerations.remove(taskId)
            responseMetadata.remove(taskId)
          }

          val hasActiveTasks = taskStore.any { it.value.tag == downloadUid && cancelled(it.key) }
          val hasPendingRetryTasks = pendingRetryDownloadUids.any { it.value == downloadUid && cancelled(it.key) }

          // The quiet period starts only once no stale task or retry remains. With 50 ms polls,
          // the first snapshot sets quietSince, and success needs the same snapshot 300 ms later,
          // at about the seventh poll.
          if (!hasActiveTasks && !hasPendingRetryTasks) {
            val currentActivity = candidateFilePaths.associateWith { path ->
              val file = File(path)
              if (file.exists()) Pair(file.length(), file.lastModified()) else Pair(-1L, -1L)
            }
            val now = System.currentTimeMillis()
            // A change to any file's length or mtime restarts the quiet period.
            if (currentActivity == previousActivity) {
              if (quietSince == 0L) quietSince = now
              if (now - quietSince >= writerQuietPeriodMs) {
                cleanupComplete = true
                break
              }
            } else {
              previousActivity = currentActivity
              quietSince = now
            }
          } else {
            // A stale task or retry that shows up again resets quiet tracking.
            previousActivity = null
            quietSince = 0L
          }

          try {
            Thread.sleep(cancellationPollMs)
          } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            break
          }
        }

        // Reaching the deadline leaves cleanupComplete false; either way the promise resolves
        // exactly once from this loop.
        promise.resolve(cleanupComplete)
      }
    } catch (e: RejectedExecutionException) {
      // After invalidate the executor is shut down: the cancels above have already been issued,
      // but no wait is possible.
      promise.resolve(false)
    }
  }

@ReactMethod
fun cleanupDownloads() {
   // Unlike invalidate, this leaves the executors running, so later requests and cancels still
   // work.
   cleanup() // Reuse the cleanup logic
 }

    /**
     * Runs on the main thread from the backoff runnable. It builds a new task from the stored
     * request and enqueues it under the same id only if nothing cancelled or replaced the request
     * since the failure.
     */
    private fun retryDownload(taskId: Int, expectedDownloadUid: Int, expectedGeneration: Long) {
        val originalRequest = originalRequests[taskId] ?: return
        // Starts as true so that unexpected setup errors are reported; the catch sets it to false
        // when the request has become stale.
        var shouldEmitSetupFailure = true

    try {
      val url = originalRequest.getString("url")!!
      val filePath = originalRequest.getString("filePath")!!
      val headers = originalRequest.getMap("headers")
      val downloadUid = originalRequest.getString("downloadUid")?.toInt() ?: 0

      // A mismatch means the stored request for this id is not the one that failed, so tracking is
      // dropped only for the old generation.
      if (downloadUid != expectedDownloadUid) {
        clearRetryTrackingForGeneration(taskId, expectedGeneration)
        return
      }

      // Validate URL format
      if (!isValidUrl(url)) {
        // Thrown into the catch below, which sends a setup-failure event.
        throw IllegalArgumentException("Invalid URL format: $url")
      }

      // One block, as in makeRequest.
      val builder = DownloadTask.Builder(url, File(filePath))
        .setConnectionCount(1)
        .setMinIntervalMillisCallbackProcess(3000)

      if (headers != null) {
        headers.toHashMap()?.let { headersMap ->
          for (entry in headersMap) {
            val key = entry.key
            val value = entry.value as? String
            if (value != null) {
              // Validate header key and value
              if (isValidHeaderValue(key, value)) {
                builder.addHeader(key, value)
              } else {
                println("Warning: Invalid header value for key '$key' during retry")
              }
            }
          }
        }
      }

      val task = builder.build()
      task.setTag(downloadUid)

      val enqueued = synchronized(retryLifecycleLock) {
        // Checks again under the lock what the runnable read without it: the id is still pending
        // for this uid, its stamp has not changed, its request is still stored, and no cancel has
        // raised the uid's counter since.
        if (
          pendingRetryDownloadUids[taskId] != downloadUid ||
            requestCancellationGenerations[taskId] != expectedGeneration ||
            !originalRequests.containsKey(taskId) ||
            !isCancellationGenerationCurrent(downloadUid, expectedGeneration)
        ) {
          false
        } else {
          responseMetadata.remove(taskId)
          taskStore[taskId] = task
          // The two-argument remove deletes the entry only while it still maps to this uid.
          pendingRetryDownloadUids.remove(taskId, downloadUid)
          try {
            task.enqueue(getListener(taskId))
            true
          } catch (e: Exception) {
            // Removes only this task, leaving any other task stored under the id.
            taskStore.remove(taskId, task)
            throw e
          }
        }
      }
      if (!enqueued) {
        // A failed check drops this generation's leftovers and sends no event.
        clearRetryTrackingForGeneration(taskId, expectedGeneration)
        return
      }

      // retryAttempts was incremented in taskEnd, so this prints 1, 2 or 3.
      println("Retrying download $taskId (attempt ${retryAttempts[taskId] ?: 0})")

    } catch (e: Exception) {
      println("Failed to retry download $taskId: ${e.message}")
      synchronized(retryLifecycleLock) {
        // The failure is reported only if this request is still current; a cancel during setup
        // keeps it silent.
        shouldEmitSetupFailure =
          requestCancellationGenerations[taskId] == expectedGeneration &&
            isCancellationGenerationCurrent(expectedDownloadUid, expectedGeneration)
        if (requestCancellationGenerations[taskId] == expectedGeneration) {
          taskStore.remove(taskId)
          lastProgressUpdate.remove(taskId)
          retryAttempts.remove(taskId)
          pendingRetryDownloadUids.remove(taskId)
          originalRequests.remove(taskId)
          requestCancellationGenerations.remove(taskId)
          responseMetadata.remove(taskId)
        }
      }
      if (!shouldEmitSetupFailure) return
      // If retry setup fails, emit error
      val payload = Arguments.createMap()
      // This payload carries only downloadUid, errorReason and attempt, unlike the errors sent
      // from taskEnd.
      payload.putInt("downloadUid", originalRequest.getString("downloadUid")?.toInt() ?: 0)
      payload.putString("errorReason", "Retry setup failed: ${e.message}")
      if (originalRequest.hasKey("attempt") && !originalRequest.isNull("attempt")) {
        payload.putDouble("attempt", originalRequest.getDouble("attempt"))
      }
      emitEvent("download-error", payload)
    }
  }


  /**
   * Called from OkDownload callback threads, the completion executor and the main thread alike.
   */
  fun emitEvent(eventName: String, payload: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)
  }

    /**
     * putResponseDetails copies the four flags into event payloads; failureReason becomes
     * realCause when a completed download is not MEDIA.
     */
    private data class FileInspection(
        val status: FileInspectionStatus,
        val looksLikeHtml: Boolean,
        val challengeMarkup: Boolean,
        val failureReason: String,
        val recognizedMedia: Boolean = false,
        val invalidPayload: Boolean = false
    )
}
