/*
 * Publishes a file from app-private storage into the shared Downloads/9xconvert folder in two
 * phases: prepare copies and verifies it, then commit makes it visible. Each token has a
 * shared-preferences record, stored as the URI plus "|pending" or "|published", and an in-memory
 * Entry while work is in flight. On Android 10 and later the copy goes to a MediaStore row flagged
 * IS_PENDING; earlier versions use a hidden ".publish-part" file that commit renames. State
 * changes happen under one lock, while copying and hashing run on a background thread.
 */
package com.mivadex.app

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

/**
 * copy can be replaced; by default it streams with a 64 KiB buffer.
 */
internal class DownloadPublication(
  private val context: Context,
  preferenceName: String = "download-publication-v1",
  private val copy: (InputStream, OutputStream) -> Unit = { input, output ->
    input.copyTo(output, 64 * 1024)
  },
) {
  // Survives process restarts; entries does not, which is why init clears pending records.
  private val prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
  // Holds tokens whose copy is running or awaiting commit; prepare rejects a token already
  // present.
  private val entries = mutableMapOf<String, Entry>()
  private val lock = Any()
  // Single thread, so copies for different tokens run one after another.
  private val executor = Executors.newSingleThreadExecutor()

  init {
    // Copies left pending by an interrupted run are discarded.
    prefs.all.forEach { (token, value) ->
      val state = value as? String ?: return@forEach
      // Only pending records are dropped; published ones stay for published to serve.
      if (!state.endsWith("|pending")) return@forEach
      delete(state.removeSuffix("|pending"))
      prefs.edit().remove(token).commit()
    }
  }

  // Returns the stored URI only while it still resolves: a file URI must name an existing file,
  // and a content URI must open for reading. Otherwise the record is removed and null is returned,
  // so the next prepare publishes the file again.
  fun published(token: String): String? = synchronized(lock) {
    prefs.getString(token, null)
      ?.takeIf { it.endsWith("|published") }
      ?.removeSuffix("|published")
      ?.also {
        try {
          if (Uri.parse(it).scheme == "file") {
            require(File(requireNotNull(Uri.parse(it).path)).isFile)
          } else {
            context.contentResolver.openFileDescriptor(Uri.parse(it), "r")!!.close()
          }
        } catch (_: Exception) {
          prefs.edit().remove(token).commit()
          // Returns from the whole synchronized block, not just the also lambda.
          return@synchronized null
        }
      }
  }

  // Resolves with an already published URI, or with the pending URI after a verified copy; commit
  // must then follow to make it visible, or cancel to discard it.
  fun prepare(source: String, name: String, token: String, promise: Promise) {
    var pending: Entry? = null
    lateinit var file: File
    try {
      file = DownloadPublicationPolicy.source(context.filesDir, source, name, token)
      synchronized(lock) {
        published(token)?.let {
          promise.resolve(it)
          // This return leaves prepare itself, so no copy is scheduled.
          return
        }
        require(token !in entries) { "Publication already running" }
        val entry =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Entry(
              requireNotNull(
                context.contentResolver.insert(
                  MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                  ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(
                      MediaStore.Downloads.RELATIVE_PATH,
                      "${Environment.DIRECTORY_DOWNLOADS}/9xconvert",
                    )
                    put(MediaStore.Downloads.IS_PENDING, 1)
                  },
                )
              ).toString()
            )
          } else {
            val directory =
              File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "9xconvert",
              )
            require(directory.isDirectory || directory.mkdirs())
            // For "report.pdf" this gives "<uuid>-report.pdf", with
            // ".<uuid>-report.pdf.publish-part" written beside it first.
            val target = File(directory, "${UUID.randomUUID()}-$name")
            Entry(
              Uri.fromFile(File(directory, ".${target.name}.publish-part")).toString(),
              target.path,
            )
          }
        entries[token] = entry
        // pending is set only after registration, so the catch cancels only what this call
        // created.
        pending = entry
        // Written synchronously so that a crash before commit leaves a record for init to clean
        // up.
        check(prefs.edit().putString(token, "${entry.uri}|pending").commit())
      }
    } catch (error: Exception) {
      pending?.let { cancel(token) }
      promise.reject("DOWNLOAD_PUBLIC_PREPARE", error.message, error)
      return
    }
    executor.execute {
      var copied: Entry? = null
      try {
        val entry = requireNotNull(pending)
        // A cancel between scheduling and running stops the copy before anything is written.
        synchronized(lock) { require(entries[token] === entry) { "Publication cancelled" } }
        copied = entry
        if (Uri.parse(entry.uri).scheme == "file") {
          AtomicFilePublication.copy({ activeInput(token, entry, FileInputStream(file)) }, File(requireNotNull(Uri.parse(entry.uri).path)), copy)
        } else {
          context.contentResolver.openFileDescriptor(Uri.parse(entry.uri), "w")!!.use {
            FileOutputStream(it.fileDescriptor).use { output ->
              activeInput(token, entry, FileInputStream(file)).use { input -> copy(input, output) }
              output.flush()
              // Forces the bytes to storage before verification reads them back.
              output.fd.sync()
            }
          }
        }
        val input =
          if (Uri.parse(entry.uri).scheme == "file") FileInputStream(File(requireNotNull(Uri.parse(entry.uri).path)))
          else requireNotNull(context.contentResolver.openInputStream(Uri.parse(entry.uri)))
        // Both sides are re-read through the cancellation guard and hashed with SHA-256, so a
        // truncated or altered public copy is never marked ready. The public copy, already open,
        // is digested first so that it is closed even when the private side fails.
        require(
          digest(activeInput(token, entry, input)) contentEquals
          digest(activeInput(token, entry, FileInputStream(file)))
        ) { "Public copy identity mismatch" }
        synchronized(lock) {
          // Checked again under the lock so that a cancel racing with verification cannot be
          // followed by ready being set.
          require(entries[token] === entry) { "Publication cancelled" }
          entry.ready = true
          promise.resolve(entry.uri)
        }
      } catch (error: Exception) {
        // The identity check keeps this from cancelling a newer entry registered for the same
        // token.
        synchronized(lock) { if (entries[token] === pending) cancel(token) }
        try {
          // Deletes the copy even if cancel already did; failures are ignored so the promise is
          // still rejected.
          copied?.let { delete(it.uri) }
        } catch (_: Exception) {
        }
        promise.reject("DOWNLOAD_PUBLIC_COPY", error.message, error)
      }
    }
  }

  // Returns the stored URI for a token that is already published; otherwise the verified entry is
  // made visible, its record switches to published and the entry is dropped.
  fun commit(token: String): String = synchronized(lock) {
      published(token)?.let { return it }
      val entry = requireNotNull(entries[token]) { "Publication cancelled" }
      require(entry.ready) { "Public copy not verified" }
      val uri =
        entry.finalPath?.let {
          val temporary = File(requireNotNull(Uri.parse(entry.uri).path))
          val target = File(it)
          // An existing target is never overwritten, and a failed rename also fails the commit.
          require(!target.exists() && temporary.renameTo(target)) { "Public commit failed" }
          MediaScannerConnection.scanFile(context, arrayOf(target.path), null, null)
          Uri.fromFile(target).toString()
        } ?: entry.uri.also {
          require(
            context.contentResolver.update(
              Uri.parse(entry.uri),
              ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
              null,
              null,
            ) == 1
          ) { "Public commit failed" }
        }
      entry.uri = uri
      check(prefs.edit().putString(token, "$uri|published").commit())
      entries.remove(token)
      uri
    }

  // Falls back to the URI in preferences when there is no entry, so it also deletes a published
  // copy. The record is removed even when deletion throws.
  fun cancel(token: String): Unit = synchronized(lock) {
      val entry = entries.remove(token)
      val uri = prefs.getString(token, null)?.substringBeforeLast('|')
      try {
        (entry?.uri ?: uri)?.let { delete(it) }
      } finally {
        prefs.edit().remove(token).commit()
      }
    }

  // uri starts at the temporary location and becomes the final URI on commit; finalPath is set
  // only before Android 10; ready is set only once the digests match.
  private data class Entry(var uri: String, val finalPath: String? = null, var ready: Boolean = false)

  // Fails any read once the publication for the token is cancelled or replaced.
  private fun activeInput(
    token: String,
    entry: Entry,
    stream: InputStream,
  ): InputStream = object: FilterInputStream(stream) {
      /**
       * Identity comparison lets a stream work only for the exact entry it was created with.
       */
      private fun active() = synchronized(lock) { require(entries[token] === entry) { "Publication cancelled" } }
      override fun read(): Int {
        active()
        return super.read()
      }
      override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        active()
        return super.read(buffer, offset, length)
      }
    }

  private fun delete(value: String) {
    val uri = Uri.parse(value)
    if (uri.scheme == "file") File(requireNotNull(uri.path)).delete()
    else context.contentResolver.delete(uri, null, null)
  }

  // Reads to the end with a 64 KiB buffer, and closes the stream even on failure.
  private fun digest(input: InputStream): ByteArray =
    input.use { stream ->
      val digest = MessageDigest.getInstance("SHA-256")
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
      digest.digest()
    }

}
