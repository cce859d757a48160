/*
 * Stand-in for a phone's HEIF codec, which Robolectric lacks: a HEIF/HEIC file given to
 * ImageDecoder.createSource(File) is decoded by Debian's libheif (heif-convert, which applies the
 * image's own rotation and mirroring) and handed on as PNG; other files decode as before.
 */
package com.mivadex.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.ImageDecoder;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "android.graphics.ImageDecoder$FileSource", minSdk = 28, isInAndroidSdk = false)
public class ShadowHeifSource {
  static final Set<String> HEIF_BRANDS = Set.of("heic", "heix", "heim", "heis", "hevc", "hevx", "mif1", "msf1");

  @RealObject private Object realSource;

  @Implementation
  protected ImageDecoder createImageDecoder(boolean preferAnimation) throws IOException {
    File file = ReflectionHelpers.getField(realSource, "mFile");
    if (!isHeif(file)) return reflector(FileSourceReflector.class, realSource).createImageDecoder(preferAnimation);
    // The decoder reads the converted PNG, so header listeners see image/png as the mime type,
    // where a phone's HEIF decoder reports image/heif.
    ImageDecoder.Source png = ImageDecoder.createSource(ByteBuffer.wrap(toPng(file)));
    return ReflectionHelpers.callInstanceMethod(png, "createImageDecoder", ClassParameter.from(boolean.class, preferAnimation));
  }

  static boolean isHeif(File file) throws IOException {
    byte[] header = new byte[12];
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      if (input.read(header) < header.length) return false;
    }
    return new String(header, 4, 4, "US-ASCII").equals("ftyp") && HEIF_BRANDS.contains(new String(header, 8, 4, "US-ASCII"));
  }

  static byte[] toPng(File heif) throws IOException {
    File png = File.createTempFile("heif-", ".png");
    try {
      Process process = new ProcessBuilder("heif-convert", heif.getAbsolutePath(), png.getAbsolutePath())
          .redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      if (process.waitFor() != 0) throw new IOException("heif-convert failed: " + output);
      return Files.readAllBytes(png.toPath());
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      throw new IOException(error);
    } finally {
      png.delete();
    }
  }

  @ForType(className = "android.graphics.ImageDecoder$FileSource")
  interface FileSourceReflector {
    @Direct
    ImageDecoder createImageDecoder(boolean preferAnimation);
  }
}
