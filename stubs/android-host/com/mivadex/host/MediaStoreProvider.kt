/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: the Downloads,
 * Video, Audio and Images collections of each mounted volume, kept in SQLite, over real files under
 * the volume's folder. Pending rows are left out of collection queries unless includePending is
 * asked, as MediaStore.setIncludePending does; rows are owned by the package that inserted them.
 */
package com.mivadex.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, collection TEXT, " +
        "_display_name TEXT, relative_path TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0, " +
        "owner_package_name TEXT, _size INTEGER, _data TEXT)"
    )
    return true
  }

  private class Target(val volume: String, val collection: String, val id: Long?, val includePending: Boolean)

  // content://media/<volume>/downloads[/<id>] or content://media/<volume>/<video|audio|images>/media[/<id>]
  private fun target(uri: Uri): Target {
    val segments = uri.pathSegments
    val collection = segments.getOrNull(1) ?: throw IllegalArgumentException("Unknown URI $uri")
    require(collection in ROOTS) { "Unknown collection $uri" }
    val idIndex = if (collection == "downloads") 2 else 3
    return Target(
      segments[0].let { if (it == MediaStore.VOLUME_EXTERNAL) MediaStore.VOLUME_EXTERNAL_PRIMARY else it },
      collection,
      segments.getOrNull(idIndex)?.toLong(),
      uri.getQueryParameter("includePending") == "1",
    )
  }

  private fun where(target: Target, selection: String?, args: Array<out String>?): Pair<String, Array<String>> {
    val clauses = mutableListOf("volume_name = ?", "collection = ?")
    val values = mutableListOf(target.volume, target.collection)
    target.id?.let { clauses += "_id = ?"; values += it.toString() }
    // The owner reaches its own item by id; a collection query hides pending items unless asked.
    if (target.id == null && !target.includePending) clauses += "is_pending = 0"
    selection?.let { clauses += "($it)"; values += args.orEmpty() }
    return clauses.joinToString(" AND ") to values.toTypedArray()
  }

  private fun volumeRoot(volume: String): File {
    val storage = context!!.getSystemService(StorageManager::class.java)
    return storage.storageVolumes.firstOrNull { it.mediaStoreVolumeName == volume }?.directory
      ?: throw IllegalArgumentException("Volume $volume is not mounted")
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val target = target(uri)
    val name = requireNotNull(values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)) { "Missing display name" }
    val relative = (values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: ROOTS.getValue(target.collection))
      .trim('/') + "/"
    val folder = File(volumeRoot(target.volume), relative)
    require(folder.isDirectory || folder.mkdirs()) { "Cannot create $relative" }
    val file = freeFile(folder, name)
    require(file.createNewFile()) { "$file exists" }
    val row = ContentValues().apply {
      put("volume_name", target.volume)
      put("collection", target.collection)
      put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
      put(MediaStore.MediaColumns.RELATIVE_PATH, relative)
      put(MediaStore.MediaColumns.MIME_TYPE, values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
      put(MediaStore.MediaColumns.IS_PENDING, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0)
      put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, callingPackage ?: context!!.packageName)
      put(MediaStore.MediaColumns.DATA, file.absolutePath)
    }
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow("files", null, row))
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
    val (clause, values) = where(target(uri), selection, args)
    // The sizes of the rows asked for follow their files, as the media scanner keeps them.
    db.query("files", arrayOf("_id", "_data"), clause, values, null, null, null).use {
      while (it.moveToNext()) {
        db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf<Any>(File(it.getString(1)).length(), it.getLong(0)))
      }
    }
    return db.query("files", projection, clause, values, null, null, sortOrder)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
    val (clause, whereArgs) = where(target(uri), selection, args)
    return db.update("files", values, clause, whereArgs)
  }

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
    val (clause, values) = where(target(uri), selection, args)
    db.query("files", arrayOf("_data"), clause, values, null, null, null).use {
      while (it.moveToNext()) File(it.getString(0)).delete()
    }
    return db.delete("files", clause, values)
  }

  private fun row(uri: Uri, column: String): String? {
    val (clause, values) = where(target(uri), null, null)
    return db.query("files", arrayOf(column), clause, values, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
  }

  override fun shutdown() = db.close()

  override fun getType(uri: Uri): String? = row(uri, MediaStore.MediaColumns.MIME_TYPE)

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val path = row(uri, MediaStore.MediaColumns.DATA) ?: throw java.io.FileNotFoundException("No item $uri")
    return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
  }

  companion object {
    private val ROOTS = mapOf("downloads" to "Download", "video" to "Movies", "audio" to "Music", "images" to "Pictures")
  }
}
