/*
 * Gives JavaScript three image helpers: the first bytes of a file as base64, the displayed width
 * and height after EXIF rotation, and a call into HeicPngDecoder that writes a PNG. The methods
 * share no state and each settles its promise on the calling bridge thread. readAlphaHeader
 * resolves null on any failure; the other two reject with an error code.
 */
package com.mivadex.app

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

class ImageDecoderModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ImageDecoderModule"

  @ReactMethod
  fun readAlphaHeader(inputPath: String, promise: Promise) {
    try {
      val input = requireNotNull(if (inputPath.startsWith("content://")) {
        reactContext.contentResolver.openInputStream(Uri.parse(inputPath))
      } else {
        File(inputPath.removePrefix("file://")).inputStream()
      })
      // At most 256 KiB is read. The loop repeats because one read may return fewer bytes than
      // asked.
      val bytes = ByteArray(256 * 1024)
      val read = input.use { stream ->
        var count = 0
        while (count < bytes.size) {
          val next = stream.read(bytes, count, bytes.size - count)
          if (next <= 0) break
          count += next
        }
        count
      }
      // copyOf trims to the bytes actually read, so a 1000-byte file encodes exactly 1000 bytes.
      promise.resolve(Base64.encodeToString(bytes.copyOf(read), Base64.NO_WRAP))
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun readDimensions(inputPath: String, promise: Promise) {
    val options = BitmapFactory.Options()
    try {
      // Decoding bounds only reads the header and allocates no pixels. On an unreadable file the
      // sizes stay non-positive, which the check below catches.
      options.inJustDecodeBounds = true
      BitmapFactory.decodeFile(inputPath.removePrefix("file://"), options)
      if (options.outWidth <= 0 || options.outHeight <= 0) {
        promise.reject("convert_resource_limit", "Image dimensions unavailable")
        return
      }
    } catch (error: Throwable) {
      promise.reject("convert_resource_limit", "Image dimensions unavailable", error)
      return
    }
    val orientation = try {
      ExifInterface(inputPath.removePrefix("file://")).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (_: Exception) {
      ExifInterface.ORIENTATION_NORMAL
    }
    // These four orientations swap the axes. A 4000x3000 image tagged ROTATE_90 reports width 3000
    // and height 4000.
    val rotated = orientation in listOf(
      ExifInterface.ORIENTATION_ROTATE_90,
      ExifInterface.ORIENTATION_TRANSPOSE,
      ExifInterface.ORIENTATION_ROTATE_270,
      ExifInterface.ORIENTATION_TRANSVERSE
    )
    try {
      promise.resolve(Arguments.createMap().apply {
        putInt("width", if (rotated) options.outHeight else options.outWidth)
        putInt("height", if (rotated) options.outWidth else options.outHeight)
      })
    } catch (error: Throwable) {
      promise.reject("convert_resource_limit", "Image dimensions unavailable", error)
    }
  }

  @ReactMethod
  fun decodeToPng(inputPath: String, outputPath: String, promise: Promise) {
    // Rejects below API 28 before the decoder is called.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      promise.reject("heic_unsupported", "HEIC/HEIF decoding requires Android 9 or newer")
      return
    }
    try {
      HeicPngDecoder.decodeToPng(File(inputPath), File(outputPath))
      promise.resolve(outputPath)
    } catch (error: Throwable) {
      // Falls back to "Unknown error" when the throwable has no message.
      promise.reject("heic_decode_error", error.message ?: "Unknown error", error)
    }
  }
}
