/*
 * Stand-in for a phone's MediaMetadataRetriever on HEIF input, which Robolectric answers with
 * nothing: for a HEIF data source it gives where the file's EXIF item lies
 * (METADATA_KEY_EXIF_OFFSET at its Exif identifier, METADATA_KEY_EXIF_LENGTH), found through the
 * item's entry in iinf and its extent in iloc, which is what ExifInterface reads a HEIF file's EXIF
 * from. Every other key, and every other source, is answered as before.
 */
package com.mivadex.host;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowHeifRetriever extends ShadowMediaMetadataRetriever {
  private long[] exif;

  @Implementation
  @Override
  protected void setDataSource(MediaDataSource source) {
    super.setDataSource(source);
    try {
      // The source may not know its size: it is read until it ends.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int read; (read = source.readAt(bytes.size(), chunk, 0, chunk.length)) > 0; ) bytes.write(chunk, 0, read);
      exif = exifExtent(ByteBuffer.wrap(bytes.toByteArray()));
    } catch (IOException | RuntimeException notHeif) {
      exif = null;
    }
  }

  @Implementation
  @Override
  protected String extractMetadata(int key) {
    if (exif != null && key == MediaMetadataRetriever.METADATA_KEY_EXIF_OFFSET) return String.valueOf(exif[0]);
    if (exif != null && key == MediaMetadataRetriever.METADATA_KEY_EXIF_LENGTH) return String.valueOf(exif[1]);
    return super.extractMetadata(key);
  }

  private record Box(String type, ByteBuffer data) {}

  private static List<Box> boxes(ByteBuffer parent) {
    List<Box> result = new ArrayList<>();
    while (parent.remaining() >= 8) {
      int start = parent.position();
      long size = Integer.toUnsignedLong(parent.getInt());
      String type = fourcc(parent);
      if (size == 1) size = parent.getLong();
      else if (size == 0) size = parent.limit() - start;
      ByteBuffer data = parent.slice(parent.position(), (int) (start + size - parent.position()));
      result.add(new Box(type, data));
      parent.position((int) (start + size));
    }
    return result;
  }

  private static Box find(List<Box> boxes, String type) {
    return boxes.stream().filter(box -> box.type.equals(type)).findFirst().orElseThrow();
  }

  private static String fourcc(ByteBuffer buffer) {
    byte[] type = new byte[4];
    buffer.get(type);
    return new String(type, StandardCharsets.US_ASCII);
  }

  private static long read(ByteBuffer buffer, int bytes) {
    long value = 0;
    for (int i = 0; i < bytes; i++) value = value << 8 | (buffer.get() & 0xff);
    return value;
  }

  /** The EXIF item's offset and length in the file, or null when it is not HEIF or has no EXIF item. */
  private static long[] exifExtent(ByteBuffer file) {
    List<Box> top = boxes(file);
    if (!ShadowHeifSource.HEIF_BRANDS.contains(fourcc(find(top, "ftyp").data))) return null;
    ByteBuffer meta = find(top, "meta").data;
    meta.getInt();
    List<Box> children = boxes(meta);

    ByteBuffer iinf = find(children, "iinf").data;
    long exifItem = -1;
    read(iinf, iinf.get() == 0 ? 5 : 7);
    for (Box infe : boxes(iinf)) {
      int version = infe.data.get();
      if (version < 2) continue;
      read(infe.data, 3);
      long item = read(infe.data, version == 2 ? 2 : 4);
      read(infe.data, 2);
      if (fourcc(infe.data).equals("Exif")) exifItem = item;
    }
    if (exifItem < 0) return null;

    ByteBuffer iloc = find(children, "iloc").data;
    int version = iloc.get();
    read(iloc, 3);
    int sizes = iloc.getShort();
    int offsetSize = sizes >> 12 & 15, lengthSize = sizes >> 8 & 15, baseSize = sizes >> 4 & 15;
    int indexSize = version == 0 ? 0 : sizes & 15;
    long items = read(iloc, version < 2 ? 2 : 4);
    for (long i = 0; i < items; i++) {
      long item = read(iloc, version < 2 ? 2 : 4);
      if (version > 0) read(iloc, 2);
      read(iloc, 2);
      long base = read(iloc, baseSize);
      int extents = (int) read(iloc, 2);
      for (int e = 0; e < extents; e++) {
        read(iloc, indexSize);
        long offset = base + read(iloc, offsetSize), length = read(iloc, lengthSize);
        if (item != exifItem || e > 0) continue;
        // The item starts with the offset of its TIFF header, which follows the Exif identifier;
        // an item with no room for the identifier gets no answer.
        int tiff = file.getInt((int) offset);
        if (tiff < 6) return null;
        long identifier = offset + 4 + tiff - 6;
        return new long[] {identifier, offset + length - identifier};
      }
    }
    return null;
  }
}
