/*
 * Stand-in for a phone's HEIF codec in BitmapFactory, which Robolectric lacks: a HEIF/HEIC file
 * given to BitmapFactory.decodeFile is decoded by Debian's libheif and read as PNG; everything else
 * is Robolectric's native BitmapFactory.
 */
package com.mivadex.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(value = BitmapFactory.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowHeifBitmapFactory extends ShadowNativeBitmapFactory {
  @Implementation
  protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
    try {
      File file = new File(pathName);
      if (file.isFile() && ShadowHeifSource.isHeif(file)) {
        return BitmapFactory.decodeStream(new ByteArrayInputStream(ShadowHeifSource.toPng(file)), null, options);
      }
    } catch (IOException error) {
      return null;
    }
    return reflector(BitmapFactoryReflector.class).decodeFile(pathName, options);
  }

  @ForType(BitmapFactory.class)
  interface BitmapFactoryReflector {
    @Static
    @Direct
    Bitmap decodeFile(String pathName, BitmapFactory.Options options);
  }
}
