package com.mivadex.app

import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class FileOpsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Held for the module's lifetime, so a token prepared in one bridge call can be looked up,
   * committed or cancelled in later calls.
   */
  private val downloadPublications = DownloadPublication(reactContext)

  override fun getName(): String = "FileOpsModule"

  @ReactMethod
  fun prepareDownloadPublication(
    source: String,
    name: String,
    token: String,
    promise: Promise,
  ) {
    downloadPublications.prepare(source, name, token, promise)
  }

  @ReactMethod
  fun getDownloadPublication(token: String, promise: Promise) {
    promise.resolve(downloadPublications.published(token))
  }

  @ReactMethod
  fun commitDownloadPublication(token: String, promise: Promise) {
    // A commit that throws also calls cancel for the same token before rejecting, so cleanup
    // happens here rather than being left to JavaScript.
    try {
      promise.resolve(downloadPublications.commit(token))
    } catch (exception: Exception) {
      downloadPublications.cancel(token)
      promise.reject("DOWNLOAD_PUBLIC_COMMIT", exception.message, exception)
    }
  }

  @ReactMethod
  fun cancelDownloadPublication(token: String, promise: Promise) {
    try {
      downloadPublications.cancel(token)
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("DOWNLOAD_PUBLIC_CANCEL", exception.message, exception)
    }
  }

  @ReactMethod
  fun outputFileHeader(path: String, promise: Promise) {
    try {
      val file = File(path.removePrefix("file://"))
      require(file.isFile) { "Output is not a regular file" }
      // A single read of at most 64 bytes, trimmed to the count actually read, so an empty file
      // yields an empty Base64 string.
      val bytes = FileInputStream(file).use { stream ->
        val buffer = ByteArray(64)
        val read = stream.read(buffer)
        if (read < 0) ByteArray(0) else buffer.copyOf(read)
      }
      promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
    } catch (exception: Exception) {
      promise.reject("OUTPUT_HEADER_ERROR", exception.message, exception)
    }
  }

  @ReactMethod
  fun validateOutputZip(path: String, names: ReadableArray, promise: Promise) {
    try {
      // A null element fails requireNotNull and rejects the whole check.
      val expected = (0 until names.size()).map { index -> requireNotNull(names.getString(index)) }
      // Names must be non-empty and distinct, because the final check compares sets and a
      // duplicated name would otherwise go unnoticed.
      require(expected.isNotEmpty() && expected.toSet().size == expected.size)
      ZipFile(path).use { archive ->
        val seen = LinkedHashSet<String>()
        val entries = archive.entries()
        while (entries.hasMoreElements()) {
          val entry = entries.nextElement()
          // Each entry must be a file, appear once and be one of the expected names; a directory,
          // repeated or unexpected member rejects with no message.
          require(!entry.isDirectory && seen.add(entry.name) && entry.name in expected)
          // Recomputes CRC-32 and length by streaming the member, so the data is checked against
          // the sizes and checksums the archive declares.
          val crc = CRC32()
          var size = 0L
          archive.getInputStream(entry).use { stream ->
            val buffer = ByteArray(65_536)
            while (true) {
              val read = stream.read(buffer)
              if (read < 0) break
              crc.update(buffer, 0, read)
              size += read
            }
          }
          // For example, an entry that declares 1000 bytes but streams only 990 fails here.
          require(size == entry.size && crc.value == entry.crc) { "Corrupt ZIP member" }
        }
        // Catches expected names missing from the archive: for expected [a, b] and an archive
        // holding only a, seen is {a} and this rejects.
        require(seen == expected.toSet()) { "ZIP member count mismatch" }
      }
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("OUTPUT_ZIP_ERROR", exception.message, exception)
    }
  }

  @ReactMethod
  fun copyFileAtomic(source: String, destination: String, promise: Promise) {
    try {
      // Only the source may be a content URI; the destination must be a local path.
      require(!destination.startsWith("content://")) { "Private file destination required" }
      val destinationFile = File(
        if (destination.startsWith("file://")) Uri.decode(destination.removePrefix("file://"))
        else destination,
      )
      promise.resolve(
        AtomicFilePublication.copy(
          open = {
            if (source.startsWith("content://")) {
              requireNotNull(reactApplicationContext.contentResolver.openInputStream(Uri.parse(source)))
            } else {
              FileInputStream(
                File(if (source.startsWith("file://")) Uri.decode(source.removePrefix("file://")) else source),
              )
            }
          },
          destination = destinationFile,
        ),
      )
    } catch (exception: Exception) {
      promise.reject("ATOMIC_COPY_ERROR", exception.message, exception)
    }
  }

  @ReactMethod
  fun inspectMediaFile(path: String, contentType: String?, promise: Promise) {
    val result = MediaPayloadInspector.inspectFile(
      file = File(path),
      contentType = contentType.orEmpty(),
      mode = MediaPayloadInspector.Mode.PLAIN,
    )
    val value = Arguments.createMap()
    value.putBoolean(
      "recognizedMedia",
      result.classification == MediaPayloadInspector.Classification.RECOGNIZED_MEDIA,
    )
    // The inverse of accepted, so this is true whenever the inspector did not accept the file,
    // whatever the classification.
    value.putBoolean("invalidPayload", !result.accepted)
    value.putBoolean("looksLikeHtml", result.looksLikeHtml)
    value.putBoolean("challengeMarkup", result.challengeMarkup)
    value.putString("failureReason", result.failureReason)
    promise.resolve(value)
  }

  @ReactMethod
  fun uriExists(path: String, promise: Promise) {
    // Local paths are checked with File.exists, which is also true for directories.
    if (!path.startsWith("content://")) {
      promise.resolve(File(path.removePrefix("file://")).exists())
      return
    }
    try {
      // Opening a read descriptor serves as the existence test; a null result or any exception,
      // such as a missing document or lacking permission, resolves false instead of rejecting.
      val descriptor = reactApplicationContext.contentResolver.openFileDescriptor(Uri.parse(path), "r")
      descriptor?.close()
      promise.resolve(descriptor != null)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun deleteUri(path: String, promise: Promise) {
    try {
      if (path.startsWith("content://")) {
        val uri = Uri.parse(path)
        val resolver = reactApplicationContext.contentResolver
        // Document-provider URIs and other content URIs need different delete calls, so both are
        // passed to deleteContentAsset along with the isDocument flag.
        val deleted = deleteContentAsset(
          isDocument = DocumentsContract.isDocumentUri(reactApplicationContext, uri),
          deleteDocument = { DocumentsContract.deleteDocument(resolver, uri) },
          deleteContent = { resolver.delete(uri, null, null) > 0 },
        )
        promise.resolve(deleted)
        return
      }
      val file = File(path.removePrefix("file://"))
      // Only regular files are deleted, so a directory or a missing path resolves false.
      promise.resolve(file.isFile && file.delete())
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun concatFiles(destPath: String, srcPaths: ReadableArray, promise: Promise) {
    try {
      val destination = File(destPath)
      destination.parentFile?.mkdirs()
      // Opened with append false, so an existing destination is truncated before the sources are
      // written in array order.
      FileOutputStream(destination, false).use { output ->
        val buffer = ByteArray(64 * 1024)
        for (index in 0 until srcPaths.size()) {
          val sourcePath = srcPaths.getString(index) ?: throw IllegalArgumentException(
            "Missing concat source at index $index",
          )
          val source = File(sourcePath)
          // A missing, non-regular or zero-length source rejects the whole call.
          if (!source.exists() || !source.isFile || source.length() <= 0L) {
            throw IllegalArgumentException("Invalid concat source: $sourcePath")
          }
          FileInputStream(source).use { input ->
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
            }
          }
        }
        output.flush()
      }
      promise.resolve(destPath)
    } catch (e: Exception) {
      promise.reject("CONCAT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun decryptAes128Cbc(
    srcPath: String,
    destPath: String,
    keyHex: String,
    ivHex: String,
    promise: Promise,
  ) {
    try {
      // PKCS5 padding is removed from the last block, so valid output is 1 to 16 bytes shorter
      // than the ciphertext.
      val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
      cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(hexToBytes(keyHex), "AES"),
        IvParameterSpec(hexToBytes(ivHex)),
      )
      val source = File(srcPath)
      val destination = File(destPath)
      destination.parentFile?.mkdirs()
      // The streams are nested so plaintext is written in 64 KiB chunks without holding the whole
      // file in memory.
      source.inputStream().use { input ->
        CipherInputStream(input, cipher).use { decrypted ->
          FileOutputStream(destination, false).use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = decrypted.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
            }
            output.flush()
          }
        }
      }
      promise.resolve(destPath)
    } catch (e: Exception) {
      promise.reject("DECRYPT_ERROR", e.message, e)
    }
  }

  private fun hexToBytes(hex: String): ByteArray {
    // After trimming, the value must be exactly 32 hex digits, which is 16 bytes: the AES-128 key
    // length and the CBC IV length.
    val value = hex.trim()
    require(
      value.length == 32 && value.all { character -> Character.digit(character, 16) >= 0 },
    ) { "AES-128 key and IV must be exactly 16 hexadecimal bytes" }
    // Each byte comes from two digits, high nibble first; for "1f" the result is (1 shl 4) + 15 =
    // 31.
    return ByteArray(value.length / 2) { index ->
      ((Character.digit(value[index * 2], 16) shl 4) +
        Character.digit(value[index * 2 + 1], 16)).toByte()
    }
  }
}
