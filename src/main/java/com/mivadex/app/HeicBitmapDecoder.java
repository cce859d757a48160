/*
 * Decodes a HEIC file into a software bitmap, reads its EXIF orientation tag, and rotates or
 * mirrors the pixels with a matrix unless the HEIF primary item already carries an irot or imir
 * property. That check walks the ISO box tree with a Reader. The Reader bounds every read by the
 * enclosing box and draws on one shared box budget, and it records each box's type, payload start
 * and end. Malformed structure surfaces as IOException, and decode frees the decoded bitmap before
 * rethrowing any failure.
 */
package com.mivadex.app;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** Decodes HEIC into a software bitmap and applies EXIF orientation when the container does not. */
public final class HeicBitmapDecoder {
  private HeicBitmapDecoder() {}

  public static Bitmap decode(File file) throws IOException {
    ImageDecoder.Source source = ImageDecoder.createSource(file);
    // Forces a software-backed bitmap, so the later matrix copy works on ordinary pixel memory.
    Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
      decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    });
    try {
      int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      // Tag values outside 2..8, including NORMAL and UNDEFINED, return the bitmap as decoded. A
      // container-level transform does the same, so the EXIF orientation is not applied on top of
      // it.
      if (orientation <= ExifInterface.ORIENTATION_NORMAL || orientation > ExifInterface.ORIENTATION_ROTATE_270 || hasPrimaryTransform(file)) return bitmap;
      Bitmap oriented = orient(bitmap, orientation);
      // createBitmap can return its input unchanged, so the original is recycled only when a new
      // bitmap was made.
      if (oriented != bitmap) bitmap.recycle();
      return oriented;
    } catch (IOException | RuntimeException | Error exception) {
      bitmap.recycle();
      throw exception;
    }
  }

  public static Bitmap orient(Bitmap bitmap, int orientation) {
    // Entries are 3x3 values in Matrix.setValues order with zero translation. createBitmap sizes
    // the result to the transformed bounds, so a 4000x3000 image under ROTATE_90 becomes
    // 3000x4000.
    float[] m = switch (orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
      case ExifInterface.ORIENTATION_ROTATE_180 -> new float[] { -1, 0, 0, 0, -1, 0, 0, 0, 1 };
      case ExifInterface.ORIENTATION_FLIP_VERTICAL -> new float[] { 1, 0, 0, 0, -1, 0, 0, 0, 1 };
      case ExifInterface.ORIENTATION_TRANSPOSE -> new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 };
      // Maps (x, y) to (-y, x), so a point to the right of the origin lands below it: a clockwise
      // quarter turn in y-down coordinates.
      case ExifInterface.ORIENTATION_ROTATE_90 -> new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 };
      case ExifInterface.ORIENTATION_TRANSVERSE -> new float[] { 0, -1, 0, -1, 0, 0, 0, 0, 1 };
      case ExifInterface.ORIENTATION_ROTATE_270 -> new float[] { 0, 1, 0, -1, 0, 0, 0, 0, 1 };
      default -> null;
    };
    if (m == null) return bitmap;
    Matrix matrix = new Matrix();
    matrix.setValues(m);
    // Filtering is off because every mapping here is a quarter turn or a mirror, which needs no
    // blending between pixels.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
  }

  /**
   * Returns true when the file lacks a top-level ftyp or meta box, which makes decode skip EXIF
   * handling. It also returns true when an ipma association of the primary item points to an imir
   * property or to an irot with nonzero angle bits; other structural gaps throw IOException.
   */
  public static boolean hasPrimaryTransform(File file) throws IOException {
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      Reader reader = new Reader(input);
      long fileSize = input.length();
      List<Box> topLevel = reader.boxes(0, fileSize);
      Box meta = find(topLevel, "meta");
      if (find(topLevel, "ftyp") == null || meta == null) return true;
      // meta is a full box: skip its version/flags word.
      List<Box> children = reader.boxes(meta.data + 4, meta.end);
      Box pitm = find(children, "pitm");
      Box iprp = find(children, "iprp");
      if (pitm == null || iprp == null) throw new IOException("Missing HEIF primary properties");

      // uint reads from the current file pointer, and boxes() leaves that pointer after the last
      // header it read, so each payload read seeks first.
      input.seek(pitm.data);
      int pitmVersion = reader.fullBox(pitm);
      if (pitmVersion > 1) throw new IOException("Unsupported HEIF pitm version");
      // pitm version 0 stores a 16-bit item ID and version 1 a 32-bit one; ipma item IDs below
      // widen the same way.
      long primary = reader.uint(pitm, pitmVersion == 0 ? 2 : 4);
      List<Box> primaryGroup = reader.boxes(iprp.data, iprp.end);
      Box ipco = find(primaryGroup, "ipco");
      if (ipco == null) throw new IOException("Missing HEIF property container");
      List<Box> properties = reader.boxes(ipco.data, ipco.end);
      boolean foundPrimary = false, foundTransform = false;

      for (Box ipma : primaryGroup) {
        if (!ipma.type.equals("ipma")) continue;
        input.seek(ipma.data);
        // The version sits in the top byte of this word and the flags below it; flag bit 0 selects
        // 2-byte property indices.
        int header = (int) reader.uint(ipma, 4);
        int version = header >>> 24;
        if (version > 1) throw new IOException("Unsupported HEIF ipma version");
        long entries = reader.uint(ipma, 4);
        if (entries > 10_000) throw new IOException("Too many HEIF associations");
        for (long entry = 0; entry < entries; ++entry) {
          long item = reader.uint(ipma, version == 0 ? 2 : 4);
          int count = (int) reader.uint(ipma, 1);
          boolean current = Long.compareUnsigned(item, primary) == 0;
          if (current) foundPrimary = true;
          for (int i = 0; i < count; ++i) {
            boolean extended = (header & 1) != 0;
            int index = (int) reader.uint(ipma, extended ? 2 : 1);
            // The top bit of each index is the essential flag and is masked off, so a one-byte
            // 0x83 becomes index 3, the third ipco child.
            index &= extended ? 0x7fff : 0x7f;
            // Index 0 means no property.
            if (index == 0) continue;
            if (index > properties.size()) throw new IOException("Invalid HEIF property index");
            Box property = properties.get(index - 1);
            if (current && (property.type.equals("irot") || property.type.equals("imir"))) {
              // Reading the property moves the pointer, so it is restored to continue through the
              // association list.
              long old = input.getFilePointer();
              input.seek(property.data);
              int rotation = (int) reader.uint(property, 1);
              // irot's low two bits give the angle in 90-degree steps, so only a nonzero angle
              // counts, while any imir counts.
              foundTransform |= property.type.equals("imir") || (rotation & 3) != 0;
              input.seek(old);
            }
          }
        }
      }
      // A file whose primary item has no association is treated as an error rather than as
      // untransformed.
      if (!foundPrimary) throw new IOException("Missing HEIF primary associations");
      return foundTransform;
    }
  }

  private static Box find(List<Box> boxes, String type) {
    for (Box box : boxes) if (box.type.equals(type)) return box;
    return null;
  }

  private static final class Box {
    final String type; final long data, end;
    Box(String type, long data, long end) { this.type = type; this.data = data; this.end = end; }
  }

  private static final class Reader {
    /**
     * remaining is shared by every boxes() call on this reader, capping the boxes parsed per file
     * at 10,000.
     */
    final RandomAccessFile file; int remaining = 10_000;
    Reader(RandomAccessFile file) { this.file = file; }

    List<Box> boxes(long start, long end) throws IOException {
      if (start > end || end > file.length()) throw new IOException("Invalid HEIF bounds");
      List<Box> result = new ArrayList<>();
      for (long cursor = start; cursor < end; ) {
        // Each box needs at least its 8-byte size-and-type header inside the range.
        if (--remaining < 0 || end - cursor < 8) throw new IOException("Invalid HEIF box count/size");
        file.seek(cursor);
        long size = Integer.toUnsignedLong(file.readInt());
        StringBuilder type = new StringBuilder(4);
        for (int i=0;i<4;++i) type.append((char) file.readUnsignedByte());
        long header = 8;
        // Size 1 means a 64-bit size follows the type, which makes the header 16 bytes; size 0
        // stretches the box to the end of the range.
        if (size == 1) {
          if (end - cursor < 16) throw new IOException("Truncated HEIF extended box");
          size = file.readLong(); header = 16;
        } else if (size == 0) size = end - cursor;
        // A child must fit wholly inside its range, so a negative 64-bit size or one that passes
        // end is rejected.
        if (size < header || size > end - cursor) throw new IOException("Invalid HEIF box extent");
        long next = cursor + size;
        result.add(new Box(type.toString(), cursor + header, next));
        cursor = next;
      }
      return result;
    }

    long uint(Box box, int bytes) throws IOException {
      if (file.getFilePointer() > box.end - bytes) throw new IOException("Truncated HEIF property");
      // Reads big-endian unsigned bytes at the pointer and refuses to pass box.end; bytes 00 01
      // yield 1.
      long value = 0; for (int i=0;i<bytes;++i) value = (value << 8) | file.readUnsignedByte();
      return value;
    }

    /**
     * Keeps only the version byte of a full-box header, dropping the 24 flag bits, and leaves the
     * pointer at the payload.
     */
    int fullBox(Box box) throws IOException { return (int) (uint(box, 4) >>> 24); }
  }
}
