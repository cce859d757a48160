/*
 * Gives the JavaScript side access to a folder the user picked through the Storage Access
 * Framework. It can list the files under that folder tree, check whether the saved grant allows
 * writing, copy a local file into the folder root, and give up the grant. Every method takes the
 * tree URI string from the picker and works through the shared content resolver. listFiles and
 * copyInto each start a new thread per call and settle their promise from that thread. canWrite
 * and release run on the calling bridge thread.
 */
package com.mivadex.app

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileInputStream

// Lists the files inside a folder the user granted via the system directory
// picker (SAF), walking into subfolders on a background thread. Listing stops
// at maxFiles; `truncated` tells the JS side when that limit was hit.
class FolderAccessModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "FolderAccessModule"

  private val resolver get() = reactContext.contentResolver

  @ReactMethod
  fun listFiles(treeUri: String, maxFiles: Int, promise: Promise) {
    Thread {
      try {
        val tree = Uri.parse(treeUri)
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        val out = Arguments.createArray()
        var count = 0
        var truncated = false

        val queue = ArrayDeque<Pair<String, String>>()
        // The root gets an empty path, so files at the top level report folder "" and subfolder
        // paths never start with a slash.
        queue.addLast(rootId to "")

        val cols = arrayOf(
          DocumentsContract.Document.COLUMN_DOCUMENT_ID,
          DocumentsContract.Document.COLUMN_DISPLAY_NAME,
          DocumentsContract.Document.COLUMN_MIME_TYPE,
          DocumentsContract.Document.COLUMN_SIZE
        )

        outer@ while (queue.isNotEmpty()) {
          // Taking from the end makes this a stack, so the most recently found subfolder is listed
          // next: the walk is depth-first, and this order decides which files fall inside
          // maxFiles.
          val (parentId, parentPath) = queue.removeLast()
          val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
          // If the provider returns no cursor, that folder is skipped silently instead of failing
          // the whole listing.
          val cursor = resolver.query(childrenUri, cols, null, null, null) ?: continue
          cursor.use {
            while (it.moveToNext()) {
              // The column indexes follow the order of cols: 0 is the id, 1 the name, 2 the MIME
              // type and 3 the size. Rows with no id or no name are dropped.
              val docId = it.getString(0) ?: continue
              val name = it.getString(1) ?: continue
              // Skip hidden entries (.nomedia, .DS_Store, etc.).
              if (name.startsWith(".")) continue
              // A missing MIME type becomes "", so the entry is treated as a file and never
              // descended into.
              val mime = it.getString(2) ?: ""
              val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
              if (isDir) {
                // For example, folder "b" inside "a" gets the path "a/b".
                val childPath = if (parentPath.isEmpty()) name else "$parentPath/$name"
                queue.addLast(docId to childPath)
              } else {
                // The limit is checked only when another file is found. With maxFiles 2 and
                // exactly two files, truncated stays false; a third file sets it. With maxFiles 0,
                // the first file sets it.
                if (count >= maxFiles) {
                  truncated = true
                  break@outer
                }
                val map = Arguments.createMap()
                map.putString("name", name)
                map.putString("uri", DocumentsContract.buildDocumentUriUsingTree(tree, docId).toString())
                map.putString("mime", mime)
                // A null size becomes 0. The long is sent as a double because bridge maps carry no
                // long type.
                map.putDouble("size", if (it.isNull(3)) 0.0 else it.getLong(3).toDouble())
                map.putString("folder", parentPath)
                out.pushMap(map)
                count++
              }
            }
          }
        }

        val result = Arguments.createMap()
        result.putArray("files", out)
        result.putBoolean("truncated", truncated)
        promise.resolve(result)
      } catch (e: Exception) {
        // Any failure, such as a malformed URI or a revoked grant, rejects the promise; files
        // gathered so far are discarded.
        promise.reject("FOLDER_LIST_FAILED", e.message, e)
      }
    }.start()
  }

  // Reports whether the persisted grant for treeUri allows writes.
  @ReactMethod
  fun canWrite(treeUri: String, promise: Promise) {
    val tree = Uri.parse(treeUri)
    // This compares the URIs for exact equality, so the string must match the persisted grant's
    // URI.
    val granted = resolver.persistedUriPermissions.any {
      it.uri == tree && it.isWritePermission
    }
    promise.resolve(granted)
  }

  // Copies a local file (absolute path) into the granted folder as a new file
  // and returns its content URI. Streamed — large files never load into heap.
  @ReactMethod
  fun copyInto(treeUri: String, srcPath: String, name: String, mime: String, promise: Promise) {
    Thread {
      try {
        val tree = Uri.parse(treeUri)
        val parentDoc = DocumentsContract.buildDocumentUriUsingTree(
          tree,
          DocumentsContract.getTreeDocumentId(tree)
        )
        val srcFile = File(srcPath.removePrefix("file://"))
        if (!srcFile.exists()) {
          promise.reject("FOLDER_COPY_FAILED", "Source file is missing")
          return@Thread
        }
        // The new document is created directly in the tree's root folder, with
        // application/octet-stream used when mime is empty.
        val newDoc = DocumentsContract.createDocument(
          resolver, parentDoc, mime.ifEmpty { "application/octet-stream" }, name
        ) ?: run {
          promise.reject("FOLDER_COPY_FAILED", "Could not create the file")
          return@Thread
        }
        try {
          // Opened in "w" mode and copied in 256 KiB chunks. A null stream is turned into an
          // exception, so it also triggers the cleanup below.
          resolver.openOutputStream(newDoc, "w")?.use { out ->
            FileInputStream(srcFile).use { input ->
              input.copyTo(out, 256 * 1024)
            }
          } ?: throw IllegalStateException("No output stream")
        } catch (e: Exception) {
          // Don't leave a half-written file behind.
          runCatching { DocumentsContract.deleteDocument(resolver, newDoc) }
          // Rethrowing lets the outer catch reject with the original error after the cleanup
          // attempt.
          throw e
        }
        promise.resolve(newDoc.toString())
      } catch (e: Exception) {
        promise.reject("FOLDER_COPY_FAILED", e.message, e)
      }
    }.start()
  }

  // Releases the persisted permission for treeUri.
  @ReactMethod
  fun release(treeUri: String, promise: Promise) {
    try {
      val tree = Uri.parse(treeUri)
      resolver.releasePersistableUriPermission(
        tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
    } catch (_: Exception) {
      // Failures are ignored; the promise resolves either way.
    }
    // Resolves with null even when releasing the grant threw.
    promise.resolve(null)
  }
}
