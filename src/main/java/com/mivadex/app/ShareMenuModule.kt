/*
 * Bridges Android share and view intents to React Native by reading the current activity's intent
 * on request. getSharedText returns plain shared text, getSharedFile handles a single ACTION_SEND
 * stream or ACTION_VIEW data URI, and getSharedFiles handles an ACTION_SEND_MULTIPLE list. Each
 * file URI goes through getFileInfoFromUri, which checks readability, reads name and size
 * metadata, copies the bytes into the cache directory and classifies them with fileTypeFor.
 * onNewIntent swaps in the newest intent, and the clear methods strip extras so a later read no
 * longer returns the same share.
 */
package com.mivadex.app

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileOutputStream

/**
 * Native module that exposes files and text shared into the app.
 */
class ShareMenuModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Set entries are lowercase because fileTypeFor lowercases both the extension and the MIME
     * type before testing membership.
     */
    companion object {
        // Extensions and MIME types classified as documents
        private val DOCUMENT_EXTENSIONS = setOf("txt", "md", "html", "htm", "docx", "epub", "json", "yaml", "yml", "xml", "csv", "log")
        /**
         * These cover document MIME types that the text/ prefix rule in fileTypeFor would miss,
         * such as application/json.
         */
        private val DOCUMENT_MIMES = setOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/epub+zip", "application/json", "application/xml", "application/x-yaml", "application/yaml", "application/xhtml+xml")

        // Extensions and MIME types classified as subtitles
        private val SUBTITLE_EXTENSIONS = setOf("srt", "vtt", "ass", "ssa", "sbv", "sub", "smi", "lrc")
        /**
         * Subtitles are tested first in fileTypeFor, so text/vtt yields "subtitle" even though its
         * text/ prefix would otherwise mark it as a document.
         */
        private val SUBTITLE_MIMES = setOf(
            "application/x-subrip",
            "text/vtt",
            "text/x-ssa",
            "text/x-ass"
        )
    }

    // Content URIs are allowed; file URIs only when they point outside the app's own data directory.
    private fun isReadableUri(uri: Uri): Boolean =
        when (uri.scheme?.lowercase()) {
            "content" -> true
            "file" -> {
                // A file URI with no path component is refused outright.
                val path = uri.path ?: return false
                // canonicalPath resolves ".." segments and symlinks, so a path that only reaches
                // the data directory through them is still caught.
                val sharedPath = File(path).canonicalPath
                val appDataDir = File(reactApplicationContext.applicationInfo.dataDir).canonicalPath
                // The separator suffix stops a sibling such as "/x/app2" from matching the prefix
                // "/x/app", while the second test refuses the data directory itself.
                !sharedPath.startsWith("$appDataDir${File.separator}") && sharedPath != appDataDir
            }
            else -> false
        }

    init {
        // Registering here is what makes onNewIntent get called for this module.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "ShareMenuModule"

    /**
     * It is empty because share intents produce no activity results, but ActivityEventListener
     * still requires it.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Not needed for share intents
    }

    override fun onNewIntent(intent: Intent) {
        // Update the current activity's intent when new intents arrive
        val activity = reactApplicationContext.currentActivity ?: return
        // Later getShared* calls read activity.intent, so without this assignment they would keep
        // returning the original launch intent's share. If there is no activity, the intent is
        // dropped.
        activity.intent = intent
    }

    /**
     * Copy the content of a URI to the given destination file.
     */
    @ReactMethod
    fun copyContentUriToFile(uriString: String, destPath: String, promise: Promise) {
        try {
            val sourceUri = Uri.parse(uriString)
            val destFile = File(destPath)
            // The result of mkdirs is ignored, and if the directory is missing, FileOutputStream
            // throws and the promise is rejected.
            destFile.parentFile?.mkdirs()

            val input = reactApplicationContext.contentResolver.openInputStream(sourceUri)
                ?: throw IllegalArgumentException("Unable to open content URI")

            // Nested use blocks close both streams even when the copy throws.
            input.use { inputStream ->
                FileOutputStream(destFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // A zero-byte result counts as failure, so an empty source rejects with
            // copy_content_uri_failed rather than resolving.
            if (!destFile.exists() || destFile.length() <= 0L) {
                throw IllegalStateException("Copied file is empty or missing")
            }

            promise.resolve(destFile.absolutePath)
        } catch (error: Exception) {
            promise.reject("copy_content_uri_failed", error.message, error)
        }
    }

    /**
     * Get shared text if the app was opened from a text share intent
     */
    @ReactMethod
    fun getSharedText(callback: Callback) {
        // Every exit calls the callback with a string, "" when there is nothing to report, so
        // JavaScript never receives null here.
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                callback.invoke("")
                return
            }

            val intent = activity.intent ?: run {
                callback.invoke("")
                return
            }

            val action = intent.action
            val type = intent.type

            // The type must equal "text/plain" exactly, so a text/html share returns "".
            if (action == Intent.ACTION_SEND && type == "text/plain") {
                // Shared files carry EXTRA_STREAM; shared text does not.
                if (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) != null) {
                    callback.invoke("")
                    return
                }
                val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                callback.invoke(sharedText ?: "")
                return
            }

            callback.invoke("")
        } catch (e: Exception) {
            callback.invoke("")
        }
    }

    /**
     * Get shared file if the app was opened from a file share intent
     */
    @ReactMethod
    fun getSharedFile(callback: Callback) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                callback.invoke(null)
                return
            }

            val intent = activity.intent ?: run {
                callback.invoke(null)
                return
            }

            val action = intent.action
            val type = intent.type

            if (action == Intent.ACTION_SEND && type != null) {
                // Any non-null type qualifies, including text/plain, as long as a stream URI is
                // present.
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (uri != null) {
                    // The callback may still get null if the URI is refused or the copy fails.
                    val fileInfo = getFileInfoFromUri(uri)
                    callback.invoke(fileInfo)
                    return
                }
            }

            // ACTION_VIEW comes from opening a file with the app, and the URI sits in the intent
            // data rather than in an extra.
            if (action == Intent.ACTION_VIEW) {
                val uri = intent.data
                if (uri != null) {
                    val fileInfo = getFileInfoFromUri(uri)
                    callback.invoke(fileInfo)
                    return
                }
            }

            callback.invoke(null)
        } catch (e: Exception) {
            callback.invoke(null)
        }
    }

    /**
     * Get multiple shared files if the app was opened from a multi-file share intent
     */
    @ReactMethod
    fun getSharedFiles(callback: Callback) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                callback.invoke(null)
                return
            }

            val intent = activity.intent ?: run {
                callback.invoke(null)
                return
            }

            val action = intent.action
            val type = intent.type

            if (action == Intent.ACTION_SEND_MULTIPLE && type != null) {
                val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                // An empty or missing list yields null, not an empty array.
                if (uris != null && uris.isNotEmpty()) {
                    val filesArray: WritableArray = Arguments.createArray()
                    for (uri in uris) {
                        val fileInfo = getFileInfoFromUri(uri)
                        // Unreadable or failing entries are skipped, so the array can be shorter
                        // than the list, or even empty.
                        if (fileInfo != null) {
                            filesArray.pushMap(fileInfo)
                        }
                    }
                    callback.invoke(filesArray)
                    return
                }
            }

            callback.invoke(null)
        } catch (e: Exception) {
            callback.invoke(null)
        }
    }

    /**
     * Extract file information from a URI and copy its content to the cache directory.
     */
    private fun getFileInfoFromUri(uri: Uri): WritableMap? {
        return try {
            // URIs refused by isReadableUri are never queried or opened.
            if (!isReadableUri(uri)) return null
            val contentResolver: ContentResolver = reactApplicationContext.contentResolver
            // An unknown type becomes "", which disables the extension lookup below and leaves
            // fileTypeFor to decide by extension alone.
            val mimeType = contentResolver.getType(uri) ?: ""
            
            var originalFileName = "shared_file"
            // These defaults stand when the query returns no cursor or no row, or lacks these
            // columns, so the size reported is 0.
            var fileSize = 0L

            // Get file metadata from content resolver
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                // Only the first row is read.
                if (it.moveToFirst()) {
                    val displayNameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    
                    if (displayNameIndex != -1) {
                        originalFileName = it.getString(displayNameIndex) ?: "shared_file"
                    }
                    if (sizeIndex != -1) {
                        fileSize = it.getLong(sizeIndex)
                    }
                }
            }

            // Third-party senders can provide a path instead of a display name. Preserve one
            // safe, bounded component only; never let it name a real directory.
            originalFileName = originalFileName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .replace(Regex("[\\p{Cntrl}/\\\\]"), "_")
                .trim()
                .take(180)
                .ifBlank { "shared_file" }

            // A name with no dot gains one from its MIME type. For example, "photo" with
            // image/jpeg becomes "photo.jpg", while any name that already has a dot keeps it
            // unchanged.
            if (!originalFileName.contains('.') && mimeType.isNotEmpty()) {
                val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (ext != null) originalFileName += "." + ext
            }

            // Copy the file content to the cache directory
            val cacheDir = reactApplicationContext.cacheDir
            // The millisecond prefix keeps repeated shares of the same name apart, giving names
            // like shared_<millis>_notes.txt.
            val cachedFile = File(cacheDir, "shared_${System.currentTimeMillis()}_${originalFileName}")
            
            val inputStream = contentResolver.openInputStream(uri)
            // With no stream, nothing is written, but the map is still built with this path.
            if (inputStream != null) {
                inputStream.use { input ->
                    FileOutputStream(cachedFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }

            // Build WritableMap
            val fileInfo: WritableMap = Arguments.createMap()
            // uri is the sender's original, while filePath points at the cached copy.
            fileInfo.putString("uri", uri.toString())
            fileInfo.putString("filePath", cachedFile.absolutePath)
            fileInfo.putString("fileName", originalFileName)
            // fileSize comes from cursor metadata, not from the bytes copied, and is sent as a
            // double because the bridge map takes numbers that way.
            fileInfo.putDouble("fileSize", fileSize.toDouble())
            fileInfo.putString("type", mimeType)
            fileInfo.putString("fileType", fileTypeFor(mimeType, originalFileName))
            
            fileInfo
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Classify a shared file to the app's media family. Subtitle extensions and
     * MIME types are checked before all other families.
     */
    private fun fileTypeFor(mimeType: String, fileName: String): String {
        // Examples: "talk.srt" with application/octet-stream gives subtitle, "clip.mp4" with
        // video/mp4 gives video, "x.pdf" with an empty type gives pdf, and "notes.md" with an
        // empty type gives document.
        val mt = mimeType.lowercase()
        // A name without a dot gives an empty extension, which matches no set.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // The result is only consulted after the media and pdf branches, so "readme.txt" typed
        // image/png is classified as image.
        val isDocument = ext in DOCUMENT_EXTENSIONS || mt.startsWith("text/")
                || mt in DOCUMENT_MIMES
        return when {
            ext in SUBTITLE_EXTENSIONS || mt in SUBTITLE_MIMES -> "subtitle"
            mt.startsWith("video/") -> "video"
            mt.startsWith("audio/") -> "audio"
            mt.startsWith("image/") -> "image"
            mt == "application/pdf" || ext == "pdf" -> "pdf"
            isDocument -> "document"
            else -> "file"
        }
    }

    /**
     * Clear the shared text from the current activity's intent
     */
    @ReactMethod
    fun clearSharedText() {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity != null) {
                val intent = activity.intent
                if (intent != null) {
                    // Action and type remain, but getSharedText then reads a null extra and
                    // returns "".
                    intent.removeExtra(Intent.EXTRA_TEXT)
                }
            }
        } catch (e: Exception) {
            // Silently fail
        }
    }

    /**
     * Clear shared files from the current activity's intent.
     */
    @ReactMethod
    fun clearSharedFiles() {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity != null) {
                val intent = activity.intent
                if (intent != null) {
                    // Removing the stream makes the ACTION_SEND branches of getSharedFile and
                    // getSharedFiles find nothing.
                    intent.removeExtra(Intent.EXTRA_STREAM)
                    if (intent.action == Intent.ACTION_VIEW) {
                        // A view intent keeps its URI in data, so it must be cleared too, or
                        // getSharedFile would return the same file again.
                        intent.data = null
                    }
                }
            }
        } catch (e: Exception) {
            // Silently fail
        }
    }
}
