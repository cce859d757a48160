/*
 * Copies a finished local file into shared storage, either a MediaStore collection on a named
 * volume or a folder tree granted through the Storage Access Framework, and later looks up,
 * inspects, finalizes or deletes what was written. Public entry points dispatch on the
 * destination's type to private MediaStore, pre-Android-10 file, or SAF paths, and route
 * unexpected exceptions through translateStorageError so callers see StorageBackendException
 * codes. On Android 10 and newer a MediaStore item is inserted with IS_PENDING set and publish
 * reports pending = true, so finalizePublication must follow with the written byte count to check
 * ownership and size and clear the flag. SAF writes go to a temporary name and are renamed only
 * after the copied length matches the source.
 */
package com.mivadex.app

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Holds only the Context; every call queries the ContentResolver, StorageManager or file system
 * afresh, so no state carries over between calls.
 */
internal class StorageDestinationBackend(private val context: Context) {
    /**
     * Checks that a destination can receive files now and reports its label, free and total bytes
     * and volume identity. Backend exceptions pass through; any other exception becomes
     * PERMISSION_REVOKED, ENOSPC or DESTINATION_UNAVAILABLE through translateStorageError.
     */
    fun validate(destination: StoredSaveDestination): StorageDestinationValidation = try {
        when (destination) {
            is StoredMediaStoreDestination -> validateMediaStore(destination)
            is StoredSafTreeDestination -> validateSaf(destination)
        }
    } catch (error: Exception) {
        throw translateStorageError(error, "DESTINATION_UNAVAILABLE")
    }

    /**
     * Copies source under a sanitized, collision-free name at the destination. A missing or empty
     * source fails with SOURCE_MISSING before any destination item is created. For MediaStore on
     * Android 10 and newer the returned item is still pending and needs finalizePublication.
     */
    fun publish(
        source: File,
        displayName: String,
        mimeType: String,
        mediaKind: String,
        destination: StoredSaveDestination,
    ): StoredPublication {
        if (!source.isFile || source.length() <= 0L) {
            throw StorageBackendException("SOURCE_MISSING", "Validated publication source is missing")
        }
        // The name is sanitized once here; each backend then picks its own collision variant of
        // this value, so the published name can differ from displayName.
        val safeName = StorageDestinationPolicy.sanitizeDisplayName(displayName)
        return try {
            when (destination) {
                is StoredMediaStoreDestination -> publishToMediaStore(
                    source,
                    safeName,
                    mimeType,
                    mediaKind,
                    destination,
                )

                is StoredSafTreeDestination -> publishToSaf(source, safeName, mimeType, destination)
            }
        } catch (error: Exception) {
            throw translateStorageError(error, "DESTINATION_UNAVAILABLE")
        }
    }

    /**
     * Looks for an item with the exact sanitized name in the destination folder and returns its
     * URI string, or null when none is found. Unlike the other entry points, every exception,
     * including a revoked permission or a missing volume, is swallowed and reported as null.
     */
    fun findExisting(
        displayName: String,
        mediaKind: String,
        destination: StoredSaveDestination,
    ): String? {
        val safeName = StorageDestinationPolicy.sanitizeDisplayName(displayName)
        return try {
            when (destination) {
                is StoredMediaStoreDestination -> findInMediaStore(safeName, mediaKind, destination)
                is StoredSafTreeDestination -> findInSaf(Uri.parse(destination.treeUri), safeName)
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Resolves the same root/folder/ path that publishToMediaStore writes and matches both display
     * name and relative path. Before Android 10 it checks the file in the public directory and
     * returns a file URI. A volume name not among the mounted external volumes yields null instead
     * of an exception.
     */
    private fun findInMediaStore(
        name: String,
        mediaKind: String,
        destination: StoredMediaStoreDestination,
    ): String? {
        val folder = StorageDestinationPolicy.sanitizeFolder(destination.relativeFolder)
        val root = StorageDestinationPolicy.mediaRoot(mediaKind)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val file = File(File(Environment.getExternalStoragePublicDirectory(root), folder), name)
            return if (file.isFile) Uri.fromFile(file).toString() else null
        }
        // Volume names match case-insensitively, and the system's own spelling is then used to
        // build the collection URI.
        val volume = MediaStore.getExternalVolumeNames(context).firstOrNull {
            it.equals(destination.volumeName, ignoreCase = true)
        } ?: return null
        val uri = mediaCollection(volume, mediaKind)
        // The trailing slash in root/folder/ must match what publishToMediaStore stores in
        // RELATIVE_PATH, because the selection compares the two strings for equality.
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
            arrayOf(name, StorageDestinationPolicy.mediaRelativePath(root, folder)),
            null,
        )
        // Only the first matching row is used; a null cursor also yields null.
        return cursor?.use {
            if (!it.moveToFirst()) return@use null
            ContentUris.withAppendedId(uri, it.getLong(0)).toString()
        }
    }

    /**
     * Lists the direct children of the tree's root document and returns the document URI of the
     * first child whose display name equals name; subfolders are not searched. Unlike
     * findExisting, exceptions here propagate, for example when treeUri is not a tree URI.
     */
    fun findInSaf(treeUri: Uri, name: String): String? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri),
        )
        val cursor = context.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            ),
            null,
            null,
            null,
        )
        return cursor?.use {
            while (it.moveToNext()) {
                // The comparison is case-sensitive, and a row without a document id is skipped
                // rather than matched.
                if (it.getString(1) != name) continue
                val id = it.getString(0) ?: continue
                // Returning inside use exits both the loop and the function while use still closes
                // the cursor.
                return DocumentsContract.buildDocumentUriUsingTree(treeUri, id).toString()
            }
            null
        }
    }

    /**
     * Follows a MediaStore publish on Android 10 and newer, taking the bytes value from
     * StoredPublication. Backend codes propagate unchanged; other failures map to FINALIZE_FAILED
     * unless they are security or out-of-space errors.
     */
    fun finalizePublication(assetUri: String, expectedBytes: Long) {
        try {
            finalizePublicationInternal(assetUri, expectedBytes)
        } catch (error: Exception) {
            throw translateStorageError(error, "FINALIZE_FAILED")
        }
    }

    private fun finalizePublicationInternal(assetUri: String, expectedBytes: Long) {
        // Before Android 10 nothing is pending, since the legacy path writes a plain file, so this
        // returns without checking the URI or count. On newer versions any non-MediaStore URI,
        // such as a SAF document, is rejected below with INVALID_DESTINATION.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (expectedBytes <= 0L) {
            throw StorageBackendException("BYTE_COUNT_MISMATCH", "Expected publication size is invalid")
        }
        val uri = Uri.parse(assetUri)
        if (uri.scheme != "content" || uri.authority != MediaStore.AUTHORITY) {
            throw StorageBackendException("INVALID_DESTINATION", "Only MediaStore items can be finalized")
        }
        // setIncludePending lets the query, descriptor and update below reach the item while
        // IS_PENDING is still 1.
        val pendingUri = MediaStore.setIncludePending(uri)
        var rowFound = false
        var isPending = false
        var size = -1L
        var owner = ""
        val projection = arrayOf(
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.IS_PENDING,
            MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
        )
        context.contentResolver.query(pendingUri, projection, null, null, null)
            .use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                    val pendingColumn = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
                    val ownerColumn = cursor.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
                    // A missing or NULL SIZE leaves -1, which sends the size check to the
                    // file-descriptor fallback below.
                    size = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) cursor.getLong(sizeColumn) else -1L
                    isPending = pendingColumn >= 0 && cursor.getInt(pendingColumn) == 1
                    // A missing owner column leaves the empty string, which never equals the
                    // package name, so such a row fails the ownership check.
                    owner = if (ownerColumn >= 0) cursor.getString(ownerColumn).orEmpty() else ""
                    rowFound = true
                }
            }
        if (!rowFound) {
            throw StorageBackendException("DESTINATION_UNAVAILABLE", "Prepared MediaStore item is unavailable")
        }
        // Refuses to clear the flag on an item inserted by another package, even when the URI came
        // from stored state.
        if (owner != context.packageName) {
            throw StorageBackendException("PERMISSION_REVOKED", "Prepared MediaStore item is not owned by this app")
        }
        // Example: SIZE NULL, statSize 2048 and expectedBytes 2048 pass; a statSize of -1 or a
        // null descriptor gives -1 and DESTINATION_UNAVAILABLE.
        val actualSize = if (size >= 0L) size else context.contentResolver.openFileDescriptor(pendingUri, "r")?.use {
            it.statSize.takeIf { value -> value >= 0L } ?: -1L
        } ?: -1L
        if (actualSize < 0L) {
            throw StorageBackendException("DESTINATION_UNAVAILABLE", "Prepared MediaStore size is unavailable")
        }
        if (actualSize != expectedBytes) {
            throw StorageBackendException("BYTE_COUNT_MISMATCH", "Prepared MediaStore byte count did not match")
        }
        // An item whose IS_PENDING is already 0 still gets its owner and size checked but no
        // update, so a repeated call succeeds.
        if (isPending) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // Exactly one row must change; 0 means the provider refused or the row disappeared
            // between the query and the update.
            val updated = context.contentResolver.update(pendingUri, values, null, null)
            if (updated != 1) {
                throw StorageBackendException("FINALIZE_FAILED", "Android could not publish the prepared item")
            }
        }
    }

    /**
     * Reports whether a published item still exists, its size and its display name. File URIs are
     * checked on disk; content URIs are queried with pending MediaStore items included. A
     * SecurityException becomes PERMISSION_REVOKED, while any other failure returns exists false
     * with an unknown size, so a provider error reads the same as a deleted item.
     */
    fun inspectAsset(assetUri: String): StoredAssetInfo {
        val uri = Uri.parse(assetUri)
        if (uri.scheme == "file") {
            // A file URI without a path throws from requireNotNull here, outside the try block
            // below.
            val file = File(requireNotNull(uri.path))
            // Size is null when the path is missing or not a regular file; the name comes from the
            // path either way.
            return StoredAssetInfo(file.isFile, file.takeIf { it.isFile }?.length(), file.name)
        }
        var name = ""
        var size = -1L
        var found = false
        try {
            var rowFound = false
            var rowSize = -1L
            context.contentResolver.query(
                readableAssetUri(uri),
                arrayOf(
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    val sizeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
                    name = if (nameColumn >= 0) cursor.getString(nameColumn).orEmpty() else ""
                    rowSize = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                        cursor.getLong(sizeColumn)
                    } else {
                        -1L
                    }
                    rowFound = true
                }
            }
            // A row with a known size is enough; otherwise the item is opened and the descriptor's
            // statSize is used when non-negative. Example: a row with NULL size and a descriptor
            // reporting 512 gives exists true and size 512; a null descriptor keeps exists equal
            // to rowFound with the size unknown.
            found = if (rowFound && rowSize >= 0L) {
                true
            } else {
                // Opening an item that no longer exists throws FileNotFoundException, which the
                // generic catch turns into exists false even when a row was returned.
                val descriptor = context.contentResolver.openFileDescriptor(readableAssetUri(uri), "r")
                if (descriptor == null) {
                    rowFound
                } else {
                    descriptor.use { fd ->
                        if (fd.statSize >= 0L) rowSize = fd.statSize
                    }
                    true
                }
            }
            size = rowSize
        } catch (error: SecurityException) {
            throw StorageBackendException(
                "PERMISSION_REVOKED",
                "Android no longer permits access to the published item",
                error,
            )
        } catch (ignored: Exception) {
            // Other failures report the item as missing with an unknown size.
        }
        // Negative sizes become null so callers see an unknown size rather than -1.
        return StoredAssetInfo(found, size.takeIf { it >= 0L }, name)
    }

    /**
     * Removes a published item and returns whether it was deleted. File URIs use File.delete;
     * content URIs go to deleteContentAsset with a flag telling whether the URI is a document URI
     * and two deletion lambdas, one through DocumentsContract and one through
     * ContentResolver.delete.
     */
    fun deleteAsset(assetUri: String): Boolean {
        val uri = Uri.parse(assetUri)
        if (uri.scheme == "file") return File(requireNotNull(uri.path)).delete()
        // Uses the same pending-inclusive form as inspectAsset so an item that was never finalized
        // can still be reached.
        val readableUri = readableAssetUri(uri)
        return deleteContentAsset(
            DocumentsContract.isDocumentUri(context, readableUri),
            { DocumentsContract.deleteDocument(context.contentResolver, readableUri) },
            { context.contentResolver.delete(readableUri, null, null) > 0 },
        )
    }

    /**
     * StorageDestinationModule has already read a blank volume name as the primary volume. On
     * Android 10 and newer the name must match a mounted MediaStore external volume; earlier only
     * the primary volume is accepted. The volume must also hold one of the app's external files
     * directories, whose path supplies the free and total byte counts, and capacityScope is simply
     * volume: followed by the name.
     */
    private fun validateMediaStore(destination: StoredMediaStoreDestination): StorageDestinationValidation {
        val volume = destination.volumeName
        val logicalVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.getExternalVolumeNames(context).firstOrNull {
                it.equals(volume, ignoreCase = true)
            } ?: throw StorageBackendException("MISSING_VOLUME", "The selected storage volume is not mounted")
        } else {
            if (!volume.equals(PRIMARY_VOLUME, ignoreCase = true)) {
                throw StorageBackendException(
                    "MISSING_VOLUME",
                    "Removable MediaStore needs Android 10 or newer",
                )
            }
            PRIMARY_VOLUME
        }
        // StatFs needs a filesystem path, so the app's own external files directory on that volume
        // stands in for the volume; null means no mounted directory there.
        val volumeRoot = findWorkspaceDirectory(logicalVolume)
            ?: throw StorageBackendException("MISSING_VOLUME", "The selected storage volume is not mounted")
        val stats = readStats(volumeRoot)
        val androidVolume = findStorageVolume(logicalVolume)
        // Label order: the system's volume description, then the stored display name, then a fixed
        // fallback.
        val label = androidVolume?.getDescription(context)
            ?: destination.displayName.takeIf { it.isNotBlank() }
            ?: if (logicalVolume == PRIMARY_VOLUME) "Internal storage" else "Storage"
        return StorageDestinationValidation(
            displayName = label,
            freeBytes = stats.first,
            totalBytes = stats.second,
            capacityScope = "volume:$logicalVolume",
            removable = if (androidVolume != null) {
                androidVolume.isRemovable
            } else {
                // Without a matching StorageVolume, any non-primary volume is reported as
                // removable.
                logicalVolume != PRIMARY_VOLUME
            },
            volumeName = logicalVolume,
            workspacePath = volumeRoot.absolutePath,
        )
    }

    /**
     * Requires a content URI with a persisted grant holding both read and write, then confirms the
     * tree's root document can be queried and allows new children. Volume name, path, byte counts
     * and capacityScope are filled only for trees from the external storage provider; other
     * providers yield nulls and removable false.
     */
    private fun validateSaf(destination: StoredSafTreeDestination): StorageDestinationValidation {
        val treeUri = Uri.parse(destination.treeUri)
        if (treeUri.scheme != "content") {
            throw StorageBackendException("INVALID_DESTINATION", "Invalid folder URI")
        }
        // Grants are matched by exact Uri equality, so a child document URI or another encoding of
        // the same tree does not count.
        val permissionTreeUri = context.contentResolver.persistedUriPermissions
            .firstOrNull { it.uri == treeUri && it.isReadPermission && it.isWritePermission }
            ?.uri ?: throw StorageBackendException(
                "PERMISSION_REVOKED",
                "Folder permission is no longer available",
            )
        // For external-storage trees the volume must have a mounted app files directory, otherwise
        // MISSING_VOLUME; a null logicalVolume skips this check.
        val logicalVolume = externalStorageVolumeName(treeUri)
        val volumeRoot = logicalVolume?.let(::findWorkspaceDirectory)
        if (logicalVolume != null && volumeRoot == null) {
            throw StorageBackendException("MISSING_VOLUME", "The selected storage volume is not mounted")
        }
        val treeDocument = DocumentsContract.buildDocumentUriUsingTree(
            permissionTreeUri,
            DocumentsContract.getTreeDocumentId(permissionTreeUri),
        )
        var label = destination.displayName.takeIf { it.isNotBlank() } ?: "Selected folder"
        var writable = false
        // A null cursor leaves writable false, so it fails as READ_ONLY; an empty cursor throws
        // DESTINATION_UNAVAILABLE from inside use.
        context.contentResolver.query(
            treeDocument,
            arrayOf(
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_FLAGS,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                throw StorageBackendException("DESTINATION_UNAVAILABLE", "Selected folder is unavailable")
            }
            val nameColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val flagsColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
            if (nameColumn >= 0) {
                cursor.getString(nameColumn).orEmpty().takeIf { it.isNotBlank() }?.let { label = it }
            }
            val flags = if (flagsColumn >= 0) cursor.getInt(flagsColumn) else 0
            // A missing flags column counts as 0, which means not writable.
            writable = (flags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0
        }
        if (!writable) {
            throw StorageBackendException("READ_ONLY", "Selected folder does not allow new files")
        }
        val stats = volumeRoot?.let(::readStats)
        val androidVolume = logicalVolume?.let(::findStorageVolume)
        return StorageDestinationValidation(
            displayName = label,
            freeBytes = stats?.first,
            totalBytes = stats?.second,
            capacityScope = logicalVolume?.let { "volume:$it" },
            removable = androidVolume?.isRemovable ?: false,
            volumeName = logicalVolume,
            workspacePath = volumeRoot?.absolutePath,
        )
    }

    /**
     * On Android 10 and newer inserts a row with IS_PENDING 1 under root/folder/ on the named
     * volume, streams the source into it and compares the copied count with the source length. Any
     * failure after the insert deletes the row and rethrows. The item stays pending until
     * finalizePublication.
     */
    private fun publishToMediaStore(
        source: File,
        displayName: String,
        mimeType: String,
        mediaKind: String,
        destination: StoredMediaStoreDestination,
    ): StoredPublication {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return publishLegacyFile(source, displayName, mimeType, mediaKind, destination)
        }
        val volume = MediaStore.getExternalVolumeNames(context).firstOrNull {
            it.equals(destination.volumeName, ignoreCase = true)
        } ?: throw StorageBackendException("MISSING_VOLUME", "The selected storage volume is not mounted")
        val folder = StorageDestinationPolicy.sanitizeFolder(destination.relativeFolder)
        val root = StorageDestinationPolicy.mediaRoot(mediaKind)
        val relativePath = StorageDestinationPolicy.mediaRelativePath(root, folder)
        val collection = mediaCollection(volume, mediaKind)
        // The collision check uses the same DISPLAY_NAME and RELATIVE_PATH pair that the insert
        // writes.
        val safeName = uniqueMediaStoreName(collection, relativePath, displayName)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = context.contentResolver.insert(collection, values)
            ?: throw StorageBackendException("CREATE_FAILED", "Android could not create the destination item")
        try {
            val stream = context.contentResolver.openOutputStream(uri, "w")
                ?: throw StorageBackendException(
                    "DESTINATION_UNAVAILABLE",
                    "Android could not open the destination",
                )
            // Nested use closes the output before the input; written counts the bytes actually
            // copied and is compared with the source's current length.
            val written = source.inputStream().use { input ->
                stream.use { output -> copyStream(input, output) }
            }
            if (written != source.length()) {
                throw StorageBackendException("BYTE_COUNT_MISMATCH", "Published byte count did not match the source")
            }
            // volumeLabel is empty when no StorageVolume matches the MediaStore volume, and
            // primary compares with external_primary ignoring case.
            return StoredPublication(
                uri = uri.toString(),
                bytesWritten = written,
                displayName = safeName,
                volumeName = volume,
                relativePath = relativePath,
                requiresFinalization = true,
                volumeLabel = findStorageVolume(volume)?.getDescription(context).orEmpty(),
                primary = volume.equals(PRIMARY_VOLUME, ignoreCase = true),
            )
        } catch (error: Exception) {
            // runCatching keeps a cleanup failure from hiding the original error, which is
            // rethrown unchanged for publish to translate.
            runCatching { context.contentResolver.delete(readableAssetUri(uri), null, null) }
            throw error
        }
    }

    /**
     * Pre-Android-10 path: writes straight into the public directory for the media kind, on the
     * primary volume only, then hands the file to the media scanner. The result is not pending, so
     * finalizePublication has nothing to do for it.
     */
    @Suppress("DEPRECATION")
    private fun publishLegacyFile(
        source: File,
        displayName: String,
        mimeType: String,
        mediaKind: String,
        destination: StoredMediaStoreDestination,
    ): StoredPublication {
        if (!destination.volumeName.equals(PRIMARY_VOLUME, ignoreCase = true)) {
            throw StorageBackendException("MISSING_VOLUME", "Removable MediaStore needs Android 10 or newer")
        }
        val root = StorageDestinationPolicy.mediaRoot(mediaKind)
        val parent = File(
            Environment.getExternalStoragePublicDirectory(root),
            StorageDestinationPolicy.sanitizeFolder(destination.relativeFolder),
        )
        if (!parent.exists() && !parent.mkdirs()) {
            throw StorageBackendException("CREATE_FAILED", "Android could not create the destination folder")
        }
        val target = uniqueLegacyFile(parent, displayName)
        val written = copyFileToFile(source, target)
        // Both the copied count and the length re-read from disk must equal the source length; a
        // mismatch removes the target file before failing.
        if (written != source.length() || target.length() != source.length()) {
            runCatching { target.delete() }
            throw StorageBackendException("BYTE_COUNT_MISMATCH", "Published byte count did not match the source")
        }
        // scanFile runs asynchronously with no callback, so publication returns before the media
        // database has indexed the file.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
        // relativePath uses parent.name, the last path component, rather than the full sanitized
        // folder.
        return StoredPublication(
            uri = Uri.fromFile(target).toString(),
            bytesWritten = written,
            displayName = target.name,
            volumeName = PRIMARY_VOLUME,
            relativePath = "$root/${parent.name}/",
            requiresFinalization = false,
            primary = true,
        )
    }

    /**
     * Creates the file under a temporary name, writes it, renames it to the final name, then
     * re-inspects the renamed document to confirm it exists with the written size. A provider that
     * cannot rename fails with RENAME_UNSUPPORTED. On any error the renamed or temporary document
     * is deleted on a best-effort basis.
     */
    private fun publishToSaf(
        source: File,
        displayName: String,
        mimeType: String,
        destination: StoredSafTreeDestination,
    ): StoredPublication {
        val treeUri = Uri.parse(destination.treeUri)
        // The same read-and-write grant check as validateSaf runs again, since a grant can be
        // released between validation and publication.
        val permissionTreeUri = context.contentResolver.persistedUriPermissions
            .any { it.uri == treeUri && it.isReadPermission && it.isWritePermission }
            .takeIf { it }
            ?.let { treeUri }
            ?: throw StorageBackendException(
                "PERMISSION_REVOKED",
                "Folder permission is no longer available",
            )
        val treeDocument = DocumentsContract.buildDocumentUriUsingTree(
            permissionTreeUri,
            DocumentsContract.getTreeDocumentId(permissionTreeUri),
        )
        // The final name is chosen from one snapshot of the folder's child names.
        val safeName = uniqueSafName(treeUri, displayName)
        // A base-36 millisecond timestamp makes the temporary name differ from one left by a
        // publish started at another millisecond; the combined name is sanitized again because the
        // suffix changes it.
        val token = System.currentTimeMillis().toString(36)
        val temporaryName = StorageDestinationPolicy.sanitizeDisplayName("$safeName.part-$token")
        val temporary = DocumentsContract.createDocument(
            context.contentResolver,
            treeDocument,
            mimeType,
            temporaryName,
        ) ?: throw StorageBackendException("CREATE_FAILED", "The selected provider could not create a file")
        var renamedUri: Uri? = null
        try {
            val stream = context.contentResolver.openOutputStream(temporary, "w")
                ?: throw StorageBackendException(
                    "DESTINATION_UNAVAILABLE",
                    "The selected provider could not open the file",
                )
            val written = source.inputStream().use { input ->
                stream.use { output -> copyStream(input, output) }
            }
            if (written != source.length()) {
                throw StorageBackendException("BYTE_COUNT_MISMATCH", "Published byte count did not match the source")
            }
            // renameDocument returns the new URI, which can differ from temporary; renamedUri
            // records it so cleanup deletes the right document.
            val renamed = DocumentsContract.renameDocument(
                context.contentResolver,
                temporary,
                safeName,
            ) ?: throw StorageBackendException(
                "RENAME_UNSUPPORTED",
                "The selected provider cannot publish atomically",
            )
            renamedUri = renamed
            // Re-reading through inspectAsset checks what the provider actually reports; an
            // unknown size after the rename fails with BYTE_COUNT_MISMATCH, and a
            // SecurityException surfaces as PERMISSION_REVOKED.
            val assetInfo = inspectAsset(renamed.toString())
            val assetSize = assetInfo.size
            if (!assetInfo.exists || assetSize == null || assetSize != written) {
                throw StorageBackendException(
                    "BYTE_COUNT_MISMATCH",
                    "Published byte count could not be verified",
                )
            }
            val volume = externalStorageVolumeName(treeUri)
            // External-storage trees get a path built from the tree's document id by
            // StorageDestinationPolicy.documentPath; other providers show the stored display name.
            val displayPath = volume?.let {
                StorageDestinationPolicy.documentPath(DocumentsContract.getTreeDocumentId(treeUri))
            } ?: destination.displayName
            return StoredPublication(
                uri = renamed.toString(),
                bytesWritten = written,
                displayName = safeName,
                volumeName = volume.orEmpty(),
                relativePath = displayPath,
                requiresFinalization = false,
                volumeLabel = volume?.let { findStorageVolume(it)?.getDescription(context) }.orEmpty(),
                primary = volume == PRIMARY_VOLUME,
            )
        } catch (error: Exception) {
            // Deletes the renamed document when the rename succeeded, otherwise the temporary one.
            runCatching {
                DocumentsContract.deleteDocument(context.contentResolver, renamedUri ?: temporary)
            }
            throw error
        }
    }

    /**
     * The kind is lowercased first, so VIDEO selects the video collection; unknown kinds go to
     * Downloads.
     */
    private fun mediaCollection(volumeName: String, mediaKind: String): Uri = when (mediaKind.lowercase()) {
        "video" -> MediaStore.Video.Media.getContentUri(volumeName)
        "audio" -> MediaStore.Audio.Media.getContentUri(volumeName)
        "image" -> MediaStore.Images.Media.getContentUri(volumeName)
        else -> MediaStore.Downloads.getContentUri(volumeName)
    }

    /**
     * Tries candidates 0 through 999 from collisionName and returns the first with no row of the
     * same name and relative path; a null cursor counts as free, and exhausting all candidates
     * fails with NAME_COLLISION.
     */
    private fun uniqueMediaStoreName(collection: Uri, relativePath: String, requested: String): String {
        for (index in 0 until 1_000) {
            val candidate = StorageDestinationPolicy.collisionName(requested, index)
            val exists = context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
                arrayOf(candidate, relativePath),
                null,
            )?.use { it.moveToFirst() } ?: false
            if (!exists) return candidate
        }
        throw StorageBackendException("NAME_COLLISION", "No available destination filename")
    }

    /**
     * Reads all child names once, then tests candidates against that set in memory; a null name is
     * stored as the empty string.
     */
    private fun uniqueSafName(treeUri: Uri, requested: String): String {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri),
        )
        val names = mutableSetOf<String>()
        context.contentResolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) names += cursor.getString(0).orEmpty()
        }
        for (index in 0 until 1_000) {
            val candidate = StorageDestinationPolicy.collisionName(requested, index)
            if (candidate !in names) return candidate
        }
        throw StorageBackendException("NAME_COLLISION", "No available destination filename")
    }

    /**
     * Tests candidates 0 through 999 for existence on disk and returns the first free one.
     */
    private fun uniqueLegacyFile(folder: File, requested: String): File {
        for (index in 0 until 1_000) {
            val candidate = File(folder, StorageDestinationPolicy.collisionName(requested, index))
            if (!candidate.exists()) return candidate
        }
        throw StorageBackendException("NAME_COLLISION", "No available destination filename")
    }

    /**
     * Returns the StorageVolume whose derived name equals volumeName ignoring case, or null if
     * none does.
     */
    private fun findStorageVolume(volumeName: String): StorageVolume? {
        val storageManager = context.getSystemService(StorageManager::class.java)
        return storageManager.storageVolumes.firstOrNull { volume ->
            storageVolumeName(volume).equals(volumeName, ignoreCase = true)
        }
    }

    /**
     * Returns the app's external files directory on the named volume, considering only mounted
     * directories. Null entries from getExternalFilesDirs are dropped, and a directory without a
     * StorageVolume compares as null and never matches.
     */
    private fun findWorkspaceDirectory(volumeName: String): File? {
        val storageManager = context.getSystemService(StorageManager::class.java)
        return context.getExternalFilesDirs(null)
            .filterNotNull()
            .firstOrNull { directory ->
                Environment.getExternalStorageState(directory) == Environment.MEDIA_MOUNTED &&
                    storageManager.getStorageVolume(directory)?.let { storageVolumeName(it) }
                        .equals(volumeName, ignoreCase = true)
            }
    }

    /**
     * The primary volume is always external_primary; on Android 11 and newer the volume's
     * mediaStoreVolumeName is preferred, else the lowercased UUID, and a volume with neither
     * yields the empty string.
     */
    private fun storageVolumeName(volume: StorageVolume): String = when {
        volume.isPrimary -> PRIMARY_VOLUME
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
            volume.mediaStoreVolumeName ?: volume.uuid?.lowercase().orEmpty()

        else -> volume.uuid?.lowercase().orEmpty()
    }

    /**
     * Only the external storage provider is read: the text before ':' in the tree document id is
     * lowercased, primary maps to external_primary, other values pass only if they match
     * VOLUME_NAME, and any parse failure gives null.
     */
    private fun externalStorageVolumeName(treeUri: Uri): String? {
        if (treeUri.authority != EXTERNAL_STORAGE_AUTHORITY) return null
        return runCatching {
            val documentId = DocumentsContract.getTreeDocumentId(treeUri)
            val raw = documentId.substringBefore(':').trim().lowercase()
            when {
                raw == "primary" -> PRIMARY_VOLUME
                VOLUME_NAME.matches(raw) -> raw
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Returns available bytes as first and total bytes as second; any StatFs failure becomes
     * DESTINATION_UNAVAILABLE.
     */
    private fun readStats(directory: File): Pair<Long, Long> = try {
        val stats = StatFs(directory.absolutePath)
        stats.availableBytes to stats.totalBytes
    } catch (error: Exception) {
        throw StorageBackendException(
            "DESTINATION_UNAVAILABLE",
            "Storage capacity is unavailable",
            error,
        )
    }

    /**
     * Creates missing parent folders, then copies; FileOutputStream truncates an existing target.
     */
    private fun copyFileToFile(source: File, destination: File): Long {
        destination.parentFile?.let { parent ->
            if (!parent.isDirectory && !parent.mkdirs()) {
                throw StorageBackendException("CREATE_FAILED", "Android could not create the destination folder")
            }
        }
        return source.inputStream().use { input ->
            destination.outputStream().use { output -> copyStream(input, output) }
        }
    }

    /**
     * Copies until end of stream and returns the total written; a zero-length read is retried
     * rather than treated as the end. Example: reads of 65536, 65536 and 1000 bytes return 132072.
     * The output is flushed but not closed, which callers do with use.
     */
    private fun copyStream(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            output.write(buffer, 0, read)
            total += read.toLong()
        }
        output.flush()
        return total
    }

    /**
     * Backend exceptions pass through unchanged. Otherwise a SecurityException maps to
     * PERMISSION_REVOKED, a message containing ENOSPC, NO_SPACE, disk.full or no space maps to
     * ENOSPC, and anything else to fallbackCode. The dot in disk.full matches any character, so
     * both disk full and disk-full match; a blank message gets generic text.
     */
    private fun translateStorageError(error: Exception, fallbackCode: String): StorageBackendException {
        if (error is StorageBackendException) return error
        val text = error.message.orEmpty()
        val code = when {
            error is SecurityException -> "PERMISSION_REVOKED"
            text.contains(Regex("ENOSPC|NO_SPACE|disk.full|no space", RegexOption.IGNORE_CASE)) -> "ENOSPC"
            else -> fallbackCode
        }
        return StorageBackendException(code, text.ifBlank { "Storage destination is unavailable" }, error)
    }

    /**
     * Only MediaStore content URIs on Android 10 and newer are wrapped so pending items stay
     * reachable; other URIs are returned unchanged.
     */
    private fun readableAssetUri(uri: Uri): Uri {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            uri.scheme == "content" &&
            uri.authority == MediaStore.AUTHORITY
        ) {
            return MediaStore.setIncludePending(uri)
        }
        return uri
    }

    private companion object {
        /**
         * Copy buffer of 64 KiB.
         */
        const val BUFFER_SIZE = 64 * 1024
        /**
         * Only trees from this provider yield volume information.
         */
        const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
        /**
         * MediaStore's name for the primary external volume.
         */
        const val PRIMARY_VOLUME = "external_primary"
        /**
         * Accepts 1 to 80 lowercase letters, digits, underscores or hyphens; the id is lowercased
         * before matching, so uppercase ids also pass.
         */
        val VOLUME_NAME = Regex("^[a-z0-9_-]{1,80}$")
    }
}

internal fun deleteContentAsset(
    isDocument: Boolean,
    deleteDocument: () -> Boolean,
    deleteContent: () -> Boolean,
): Boolean = if (isDocument) deleteDocument() else deleteContent()
