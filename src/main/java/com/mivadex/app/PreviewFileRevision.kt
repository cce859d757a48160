/*
 * Builds a revision string for a local regular file from its device, inode, size and modification
 * and change timestamps. A change to any of these gives a different string. read returns the
 * string only when the open descriptor and the path describe the same file. Otherwise it returns
 * null.
 */
package com.mivadex.app

import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.FileInputStream

object PreviewFileRevision {
  fun fields(
    dev: Long,
    inode: Long,
    size: Long,
    mtime: Long,
    mtimeNanos: Long,
    ctime: Long,
    ctimeNanos: Long
  ): String? {
    // Empty files and nanosecond parts outside 0..999,999,999 give null. For example, size 10 with
    // mtime 5 s and 7 ns yields "dev:inode:10:5.7:…".
    if (size <= 0L || mtimeNanos !in 0 until 1_000_000_000L || ctimeNanos !in 0 until 1_000_000_000L) {
      return null
    }

    return "$dev:$inode:$size:$mtime.$mtimeNanos:$ctime.$ctimeNanos"
  }

  private fun key(stat: StructStat): String? {
    if (!OsConstants.S_ISREG(stat.st_mode)) {
      return null
    }

    return fields(
      stat.st_dev,
      stat.st_ino,
      stat.st_size,
      stat.st_mtim.tv_sec,
      stat.st_mtim.tv_nsec,
      stat.st_ctim.tv_sec,
      stat.st_ctim.tv_nsec
    )
  }

  fun read(path: String): String? {
    // Content URIs and API levels below O_MR1 are not stat-able here, so they get no revision.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || path.startsWith("content://")) {
      return null
    }

    return try {
      FileInputStream(path).use { input ->
        // The opened file and the file currently at the path must agree.
        val opened = key(Os.fstat(input.fd)) ?: return null
        val visible = key(Os.stat(path)) ?: return null
        if (opened != visible) {
          return null
        }

        opened
      }
    } catch (_: Exception) {
      null
    }
  }
}
