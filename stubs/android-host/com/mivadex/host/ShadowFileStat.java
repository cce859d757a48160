/*
 * Stand-in for the file status that Android's kernel reports: under Robolectric, Os.fstat returns
 * zeros and Os.stat no inode. This reports the real file's device, inode, mode, size and
 * modification and change times with nanoseconds.
 */
package com.mivadex.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructTimespec;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowFileStat extends ShadowLinux {
  @Override
  @Implementation
  public StructStat stat(String path) throws ErrnoException {
    return status(Paths.get(path));
  }

  @Override
  @Implementation
  protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
    try {
      Field fd = FileDescriptor.class.getDeclaredField("fd");
      fd.setAccessible(true);
      return status(Paths.get("/proc/self/fd/" + fd.getInt(descriptor)));
    } catch (ReflectiveOperationException error) {
      throw new ErrnoException("fstat", OsConstants.EBADF);
    }
  }

  private static StructStat status(Path path) throws ErrnoException {
    try {
      Map<String, Object> unix = Files.readAttributes(path, "unix:*");
      // st_blksize is fixed at 4096 and st_blocks at 0, where Linux reports the real block size
      // and allocated blocks.
      return new StructStat(
          ((Number) unix.get("dev")).longValue(), ((Number) unix.get("ino")).longValue(),
          (Integer) unix.get("mode"), ((Number) unix.get("nlink")).longValue(),
          (Integer) unix.get("uid"), (Integer) unix.get("gid"), ((Number) unix.get("rdev")).longValue(),
          (Long) unix.get("size"), time((FileTime) unix.get("lastAccessTime")),
          time((FileTime) unix.get("lastModifiedTime")), time((FileTime) unix.get("ctime")), 4096, 0);
    } catch (IOException | UnsupportedOperationException error) {
      // Any failure gives ENOENT, where Linux gives the kernel's own errno, such as EACCES.
      throw new ErrnoException("stat", OsConstants.ENOENT);
    }
  }

  private static StructTimespec time(FileTime time) {
    java.time.Instant instant = time.toInstant();
    return new StructTimespec(instant.getEpochSecond(), instant.getNano());
  }
}
