package com.mivadex.app

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes a stream to a temporary file beside the destination and moves it into place in one atomic
 * rename, so the destination is either the old file or the complete new one.
 */
internal object AtomicFilePublication {
    fun copy(
        open: () -> InputStream,
        destination: File,
        copy: (InputStream, OutputStream) -> Unit = { input, output -> input.copyTo(output, 64 * 1024) },
    ): String {
        val target = destination.absoluteFile
        // The temporary file sits in the destination's own folder, so the rename stays on one
        // filesystem.
        val temporary = File.createTempFile(".${target.name}.", ".part", target.parentFile)
        try {
            open().use { input ->
                FileOutputStream(temporary).use { output ->
                    copy(input, output)
                    output.flush()
                    output.fd.sync()
                }
            }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            return target.absolutePath
        } finally {
            // After a successful move this finds nothing; on failure it removes the partial copy.
            temporary.delete()
        }
    }
}
