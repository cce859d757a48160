/*
 * Converts a HEIC file to a PNG by decoding it with HeicBitmapDecoder and compressing it into a
 * temporary file beside the output. That file replaces the output only after the write completes.
 */
package com.mivadex.app;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Decodes a HEIC file to a full-resolution PNG, written through a temporary file. */
public final class HeicPngDecoder {
  private HeicPngDecoder() {}

  public static String decodeToPng(File inputFile, File outputFile) throws IOException {
    // Created in the output's own directory, so the final move does not cross directories.
    File temporary = File.createTempFile("heic-decode-", ".png", outputFile.getAbsoluteFile().getParentFile());
    Bitmap bitmap = null;
    try {
      bitmap = HeicBitmapDecoder.decode(inputFile);
      try (FileOutputStream stream = new FileOutputStream(temporary)) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException("PNG write failed");
      }
      Files.move(temporary.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return "platform";
    } finally {
      if (bitmap != null) bitmap.recycle();
      // After a successful move this finds nothing; after an earlier failure it removes the
      // partial PNG.
      Files.deleteIfExists(temporary.toPath());
    }
  }
}
