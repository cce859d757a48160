/*
 * Bridges React Native calls to Android storage so media can be saved either to a MediaStore
 * volume or to a folder picked through the Storage Access Framework. Most methods hand a block to
 * runAsync, which runs it on one background thread and resolves the promise with the block's
 * result or rejects it with an error code. File work is left to StorageDestinationBackend, after
 * storedDestination turns the JavaScript destination map into a typed object. The folder picker is
 * the exception: pickTree keeps its promise in pickerPromise, starts the system picker, and the
 * activity listener settles that promise once the result comes back.
 */
package com.mivadex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StorageDestinationModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    private val backend = StorageDestinationBackend(context)
    /**
     * A single thread runs backend calls one at a time in the order they are submitted, so a
     * publish and a later finalize never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set by pickTree and cleared by the activity callback or invalidate, which may run on
     * different threads, hence the volatile field.
     */
    @Volatile private var pickerPromise: Promise? = null

    private val activityListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            // The listener also sees results meant for other modules, so only the tree picker's
            // request code is handled.
            if (requestCode != PICK_TREE_REQUEST) return
            val promise = pickerPromise ?: return
            // Cleared before settling, so a new pickTree call is accepted even if resolving fails.
            pickerPromise = null
            val uri = data?.data
            // A cancelled or empty pick resolves with null instead of rejecting, so JavaScript can
            // treat it as no choice made.
            if (data == null || resultCode != Activity.RESULT_OK || uri == null) {
                promise.resolve(null)
                return
            }

            try {
                // Only the read and write bits that the picker actually granted are persisted, so
                // the grant is never asked for more than the result carries.
                val grant = data.flags and (
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                context.contentResolver.takePersistableUriPermission(uri, grant)
                promise.resolve(
                    Arguments.createMap().apply {
                        putString("kind", "saf-tree")
                        putString("treeUri", uri.toString())
                        // A failed name query lands in the catch and rejects the call, even though
                        // the persistable permission has already been taken.
                        putString("displayName", queryDocumentName(uri) ?: "Selected folder")
                        putString("volumeLabel", treeVolumeLabel(uri))
                    },
                )
            } catch (error: Exception) {
                promise.reject("SAF_GRANT_FAILED", error.message, error)
            }
        }
    }

    init {
        context.addActivityEventListener(activityListener)
    }

    override fun getName(): String = "StorageDestinationModule"

    override fun invalidate() {
        // Rejecting here keeps JavaScript from waiting forever on a picker whose activity is gone.
        pickerPromise?.reject("ACTIVITY_DESTROYED", "Folder picker was interrupted")
        pickerPromise = null
        context.removeActivityEventListener(activityListener)
        // shutdownNow interrupts the running task and drops any queued ones.
        executor.shutdownNow()
        super.invalidate()
    }

    @ReactMethod
    fun listMediaStoreVolumes(promise: Promise) {
        runAsync(promise) {
            val result = Arguments.createArray()
            // getExternalVolumeNames needs API 29, so older devices report only the primary
            // volume, with no StorageVolume behind it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                result.pushMap(volumeResult(PRIMARY_VOLUME, null, true))
                return@runAsync result
            }

            // Sorts the primary volume first and the rest by name: a list of "1a2b-3c4d" and
            // "external_primary" becomes "external_primary", then "1a2b-3c4d".
            MediaStore.getExternalVolumeNames(context)
                .sortedWith(compareByDescending<String> { it == PRIMARY_VOLUME }.thenBy { it })
                .forEach { volumeName ->
                    result.pushMap(volumeResult(volumeName, findStorageVolume(volumeName), volumeName == PRIMARY_VOLUME))
                }
            result
        }
    }

    @ReactMethod
    fun pickTree(initialTreeUri: String?, promise: Promise) {
        // There is one request code and one promise slot, so a second picker is refused while the
        // first is open.
        if (pickerPromise != null) {
            promise.reject("PICKER_BUSY", "Another folder picker is already open")
            return
        }
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "A visible activity is required to choose a folder")
            return
        }

        // Stored before the picker starts so the result callback can find it; the catch below
        // clears it if starting fails.
        pickerPromise = promise
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
            // EXTRA_INITIAL_URI exists from API 26, so older devices open the picker at its own
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A previous tree URI is turned into the document URI of its root. Blank input, or
                // input that is not a tree URI (getTreeDocumentId throws), falls back to the
                // Movies folder on primary storage.
                val initialUri = initialTreeUri
                    ?.takeIf { it.isNotBlank() }
                    ?.let { value ->
                        runCatching {
                            val parsed = Uri.parse(value)
                            DocumentsContract.buildDocumentUriUsingTree(
                                parsed,
                                DocumentsContract.getTreeDocumentId(parsed),
                            )
                        }.getOrNull()
                    }
                    ?: DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:${Environment.DIRECTORY_MOVIES}",
                    )
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
            }
        }

        try {
            activity.startActivityForResult(intent, PICK_TREE_REQUEST)
        } catch (error: Exception) {
            pickerPromise = null
            promise.reject("PICKER_OPEN_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun releaseTreePermission(treeUri: String, promise: Promise) {
        runAsync(promise) {
            val uri = Uri.parse(treeUri)
            val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // Drops the read and write grant taken in the picker callback.
            context.contentResolver.releasePersistableUriPermission(uri, grant)
            true
        }
    }

    @ReactMethod
    fun validateDestination(destination: ReadableMap, promise: Promise) {
        runAsync(promise) {
            // Any exception from parsing or from backend.validate reaches runAsync and rejects the
            // call, so a resolved result always reports "ready".
            val stored = storedDestination(destination)
            val validation = backend.validate(stored)
            Arguments.createMap().apply {
                putString("status", "ready")
                putString("displayName", validation.displayName)
                putBoolean("removable", validation.removable)
                if (stored is StoredMediaStoreDestination) {
                    // The volume name found by validation wins; the stored one is used only when
                    // validation returns none.
                    putString("volumeName", validation.volumeName ?: stored.volumeName)
                } else if (stored is StoredSafTreeDestination) {
                    putString("treeUri", stored.treeUri)
                }
                // Byte counts are sent as doubles because bridge maps have no long type; null
                // means the size is unknown.
                validation.freeBytes?.let { putDouble("freeBytes", it.toDouble()) }
                    ?: putNull("freeBytes")
                validation.totalBytes?.let { putDouble("totalBytes", it.toDouble()) }
                    ?: putNull("totalBytes")
                validation.workspacePath?.let { putString("workspacePath", it) }
            }
        }
    }

    @ReactMethod
    fun publishFile(
        sourcePath: String,
        displayName: String,
        mimeType: String,
        mediaKind: String,
        destination: ReadableMap,
        promise: Promise,
    ) {
        runAsync(promise) {
            val result = backend.publish(
                source = File(normalizeFilePath(sourcePath)),
                displayName = displayName,
                mimeType = mimeType.takeIf { it.isNotBlank() } ?: inferMimeType(displayName),
                mediaKind = mediaKind,
                destination = storedDestination(destination),
            )
            Arguments.createMap().apply {
                putString("uri", result.uri)
                putDouble("bytesWritten", result.bytesWritten.toDouble())
                putString("displayName", result.displayName)
                putString("volumeName", result.volumeName)
                putString("relativePath", result.relativePath)
                putBoolean("requiresFinalization", result.requiresFinalization)
                putString("volumeLabel", result.volumeLabel)
                putBoolean("primary", result.primary)
            }
        }
    }

    @ReactMethod
    fun finalizePublication(assetUri: String, expectedBytes: Double, promise: Promise) {
        runAsync(promise) {
            // JavaScript numbers arrive as doubles; toLong drops any fraction before the backend
            // compares sizes.
            backend.finalizePublication(assetUri, expectedBytes.toLong())
            true
        }
    }

    @ReactMethod
    fun assetInfo(assetUri: String, promise: Promise) {
        runAsync(promise) {
            val result = backend.inspectAsset(assetUri)
            Arguments.createMap().apply {
                putBoolean("exists", result.exists)
                result.size?.let { putDouble("size", it.toDouble()) } ?: putNull("size")
                putString("displayName", result.displayName)
            }
        }
    }

    @ReactMethod
    fun deleteAsset(assetUri: String, promise: Promise) {
        // The promise resolves with whatever deleteAsset returns.
        runAsync(promise) { backend.deleteAsset(assetUri) }
    }

    @ReactMethod
    fun findPublished(
        displayName: String,
        mediaKind: String,
        destination: ReadableMap,
        promise: Promise,
    ) {
        runAsync(promise) {
            backend.findExisting(displayName, mediaKind, storedDestination(destination))
        }
    }

    @ReactMethod
    fun findInFolder(treeUri: String, name: String, promise: Promise) {
        runAsync(promise) {
            backend.findInSaf(Uri.parse(treeUri), name)
        }
    }

    /**
     * crossinline is needed because the block runs inside the executor's lambda, not in this call.
     * Only Exceptions are caught, and the promise is settled on the executor thread.
     */
    private inline fun <T> runAsync(promise: Promise, crossinline block: () -> T) {
        executor.execute {
            try {
                promise.resolve(block())
            } catch (error: Exception) {
                reject(promise, error)
            }
        }
    }

    private fun reject(promise: Promise, error: Exception) {
        // Backend errors and local StorageErrors keep their own codes; any other exception is
        // reported as STORAGE_ERROR.
        when (error) {
            is StorageBackendException -> promise.reject(error.code, error.message, error)
            is StorageError -> promise.reject(error.code, error.message, error)
            else -> promise.reject("STORAGE_ERROR", error.message, error)
        }
    }

    private fun volumeResult(
        volumeName: String,
        storageVolume: StorageVolume?,
        primary: Boolean,
    ): WritableMap {
        val result = Arguments.createMap().apply {
            putString("volumeName", volumeName)
            putString(
                "displayName",
                storageVolume?.getDescription(context)
                    ?: if (primary) "Internal storage" else "Storage",
            )
            putBoolean("primary", primary)
            // When no StorageVolume matches, every volume except the primary is assumed removable.
            putBoolean("removable", storageVolume?.isRemovable ?: !primary)
        }
        val workspace = findWorkspaceDirectory(volumeName)
        // A volume counts as mounted only if the app has a mounted external files directory on it;
        // free and total space are read from that directory.
        result.putBoolean("mounted", workspace != null)
        putStats(result, workspace)
        return result
    }

    private fun findStorageVolume(volumeName: String): StorageVolume? =
        context.getSystemService(StorageManager::class.java)
            .storageVolumes
            .firstOrNull { storageVolumeName(it).equals(volumeName, ignoreCase = true) }

    /**
     * Maps a StorageVolume to the MediaStore volume name. The primary volume gives
     * "external_primary"; from API 30 the platform name is used, otherwise the lowercased UUID, so
     * "1A2B-3C4D" becomes "1a2b-3c4d". A volume with neither gives an empty string, which only an
     * empty name can match.
     */
    private fun storageVolumeName(volume: StorageVolume): String =
        when {
            volume.isPrimary -> PRIMARY_VOLUME
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                volume.mediaStoreVolumeName ?: volume.uuid?.lowercase(Locale.ROOT)
            else -> volume.uuid?.lowercase(Locale.ROOT)
        } ?: ""

    private fun findWorkspaceDirectory(volumeName: String): File? {
        val storageManager = context.getSystemService(StorageManager::class.java)
        // getExternalFilesDirs returns null entries for volumes that are unavailable, so these are
        // filtered out before matching.
        return context.getExternalFilesDirs(null)
            .filterNotNull()
            .firstOrNull { directory ->
                Environment.getExternalStorageState(directory) == Environment.MEDIA_MOUNTED &&
                    storageManager.getStorageVolume(directory)
                        ?.let { storageVolumeName(it).equals(volumeName, ignoreCase = true) } == true
            }
    }

    private fun putStats(result: WritableMap, workspace: File?) {
        if (workspace == null) {
            result.putNull("freeBytes")
            result.putNull("totalBytes")
            return
        }
        // StatFs can throw for a path it cannot read; space is then reported as unknown instead of
        // failing the whole volume list.
        try {
            val stats = StatFs(workspace.absolutePath)
            result.putDouble("freeBytes", stats.availableBytes.toDouble())
            result.putDouble("totalBytes", stats.totalBytes.toDouble())
        } catch (_: Exception) {
            result.putNull("freeBytes")
            result.putNull("totalBytes")
        }
    }

    private fun treeVolumeLabel(treeUri: Uri): String {
        return try {
            // Only the external storage provider puts the volume in the tree's document ID, as in
            // "1A2B-3C4D:Movies", which gives "1a2b-3c4d". Other providers and the primary volume
            // get an empty label.
            if (treeUri.authority != "com.android.externalstorage.documents") return ""
            val documentId = DocumentsContract.getTreeDocumentId(treeUri)
            val volumeName = documentId.substringBefore(':').trim().lowercase(Locale.ROOT)
            if (volumeName.isEmpty() || volumeName == "primary") return ""
            findStorageVolume(volumeName)?.getDescription(context).orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Queries the display name of the tree's root document; a null cursor or no row gives null.
     */
    private fun queryDocumentName(treeUri: Uri): String? {
        val documentUri = DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri),
        )
        context.contentResolver.query(
            documentUri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
        return null
    }

    private fun inferMimeType(name: String): String {
        // "clip.final.MP4" gives "mp4", which maps to a video type; a name with no dot gives an
        // empty extension and falls back to application/octet-stream.
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
    }

    /**
     * MediaStore destinations default to the primary volume, also for a blank volume name, and the
     * "9xconvert" folder; a tree destination must carry a non-blank treeUri.
     */
    private fun storedDestination(map: ReadableMap): StoredSaveDestination =
        when (requiredString(map, "kind")) {
            "media-store" -> StoredMediaStoreDestination(
                volumeName = optionalString(map, "volumeName")?.takeIf { it.isNotBlank() } ?: PRIMARY_VOLUME,
                relativeFolder = optionalString(map, "relativeFolder") ?: "9xconvert",
                displayName = optionalString(map, "displayName") ?: "Internal storage",
            )

            "saf-tree" -> StoredSafTreeDestination(
                treeUri = requiredString(map, "treeUri"),
                displayName = optionalString(map, "displayName") ?: "Selected folder",
            )

            else -> throw StorageError("INVALID_DESTINATION", "Unknown destination kind")
        }

    private fun normalizeFilePath(path: String): String =
        if (path.startsWith("file://")) Uri.parse(path).path ?: path else path

    /**
     * A blank value counts as missing, and the rejection uses the INVALID_DESTINATION code.
     */
    private fun requiredString(map: ReadableMap, key: String): String =
        optionalString(map, key)?.takeIf { it.isNotBlank() }
            ?: throw StorageError("INVALID_DESTINATION", "Missing $key")

    private fun optionalString(map: ReadableMap, key: String): String? =
        if (map.hasKey(key) && !map.isNull(key)) map.getString(key) else null

    /**
     * Its code becomes the promise's rejection code through reject.
     */
    private class StorageError(
        val code: String,
        message: String,
        cause: Throwable? = null,
    ) : Exception(message, cause)

    companion object {
        /**
         * Lets the activity listener tell this module's picker results apart from results meant
         * for other modules.
         */
        private const val PICK_TREE_REQUEST = 39745
        /**
         * MediaStore's name for the primary external volume, used both for comparing volume names
         * and as the default destination.
         */
        private const val PRIMARY_VOLUME = "external_primary"
    }
}
