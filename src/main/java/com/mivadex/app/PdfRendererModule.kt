/*
 * Exposes two promise-based React Native calls backed by Android's PdfRenderer: one reports the
 * page count and each page's size, the other rasterizes a single page to a PNG or JPEG in the
 * cache directory and resolves with its absolute path. Each call opens its own descriptor and
 * renderer, so calls share no state. All native resources are closed in finally blocks whether the
 * promise resolves or rejects. Both public render methods delegate to one internal routine and
 * differ only in where format and quality come from.
 */
package com.mivadex.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Native wrapper over Android's `PdfRenderer`: reports page sizes and
 * renders single pages to image files in the cache directory.
 */
class PdfRendererModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "PdfRendererModule"

  @ReactMethod
  fun getInfo(filePath: String, promise: Promise) {
    var renderer: PdfRenderer? = null
    var fd: ParcelFileDescriptor? = null
    try {
      fd = ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
      renderer = PdfRenderer(fd)
      val info = Arguments.createMap()
      val pages = Arguments.createArray()
      // Each page is closed before the next is opened, since PdfRenderer allows only one open page
      // at a time. An empty document yields pageCount 0 and an empty pages array.
      for (i in 0 until renderer.pageCount) {
        val page = renderer.openPage(i)
        val entry = Arguments.createMap()
        entry.putInt("width", page.width)
        entry.putInt("height", page.height)
        pages.pushMap(entry)
        page.close()
      }
      info.putInt("pageCount", renderer.pageCount)
      info.putArray("pages", pages)
      promise.resolve(info)
    } catch (e: Throwable) {
      promise.reject("pdf_info_error", e.message ?: "Unknown error", e)
    } finally {
      // runCatching keeps a failing close from throwing out of finally after the promise has
      // already been settled.
      runCatching { renderer?.close() }
      runCatching { fd?.close() }
    }
  }

  @ReactMethod
  fun renderPage(filePath: String, pageNumber: Int, targetWidth: Int, promise: Promise) {
    // Fixed to PNG. The internal routine uses quality 100 for PNG regardless of the value passed.
    renderPageInternal(
      filePath = filePath,
      pageNumber = pageNumber,
      targetWidth = targetWidth,
      format = "png",
      quality = 100,
      promise = promise
    )
  }

  @ReactMethod
  fun renderPageWith(
    filePath: String,
    pageNumber: Int,
    targetWidth: Int,
    format: String,
    quality: Int,
    promise: Promise
  ) {
    renderPageInternal(
      filePath = filePath,
      pageNumber = pageNumber,
      targetWidth = targetWidth,
      format = format,
      quality = quality,
      promise = promise
    )
  }

  private fun renderPageInternal(
    filePath: String,
    pageNumber: Int,
    targetWidth: Int,
    format: String,
    quality: Int,
    promise: Promise
  ) {
    var renderer: PdfRenderer? = null
    var fd: ParcelFileDescriptor? = null
    var page: PdfRenderer.Page? = null
    var bitmap: Bitmap? = null
    try {
      fd = ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
      renderer = PdfRenderer(fd)

      // pageNumber is 1-based. For example, pageNumber 1 opens index 0, while 0 or pageCount+1 is
      // rejected.
      val zeroIndex = pageNumber - 1
      if (zeroIndex < 0 || zeroIndex >= renderer.pageCount) {
        promise.reject(
          "pdf_page_oob",
          "Page $pageNumber out of bounds (0..${renderer.pageCount})"
        )
        // Returning here still runs the finally block, so the renderer and descriptor are closed.
        return
      }

      page = renderer.openPage(zeroIndex)
      val width = max(1, targetWidth)
      val ratio = page.height.toFloat() / page.width.toFloat()
      // Height keeps the page's aspect ratio. A 612x792 page at targetWidth 1000 gives a ratio of
      // about 1.294 and a height of 1294 after truncation. A targetWidth of zero or less is
      // clamped to 1.
      val height = max(1, (width * ratio).toInt())

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      // Paint a white background before rendering the page.
      bitmap.eraseColor(Color.WHITE)

      val matrix = Matrix()
      // Maps page points to bitmap pixels on each axis. Because the height was truncated, the
      // vertical factor can differ slightly from the horizontal one.
      matrix.setScale(width.toFloat() / page.width.toFloat(), height.toFloat() / page.height.toFloat())
      page.render(
        bitmap,
        null,
        matrix,
        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
      )

      val normalizedFormat = format.lowercase()
      // Any format other than jpg or jpeg, matched case-insensitively, falls back to PNG.
      val isJpeg = normalizedFormat == "jpg" || normalizedFormat == "jpeg"
      val bitmapFormat = if (isJpeg) {
        Bitmap.CompressFormat.JPEG
      } else {
        Bitmap.CompressFormat.PNG
      }
      val compressQuality = if (isJpeg) {
        // JPEG quality is clamped to 1..100, so 150 becomes 100 and 0 becomes 1.
        max(1, min(100, quality))
      } else {
        100
      }
      val extension = if (isJpeg) "jpg" else "png"

      // A random UUID in the name keeps concurrent renders from overwriting each other's output.
      val output = File(
        reactContext.cacheDir,
        "pdf_render_${UUID.randomUUID()}.$extension"
      )
      FileOutputStream(output).use { stream ->
        bitmap.compress(bitmapFormat, compressQuality, stream)
      }
      promise.resolve(output.absolutePath)
    } catch (e: Throwable) {
      promise.reject("pdf_render_error", e.message ?: "Unknown error", e)
    } finally {
      // The page is closed before its renderer, and the bitmap is recycled only after compress has
      // written it out.
      runCatching { page?.close() }
      runCatching { bitmap?.recycle() }
      runCatching { renderer?.close() }
      runCatching { fd?.close() }
    }
  }
}
