/*
 * Checks a publication request before anything is exposed: the token and display name must pass
 * strict character and length rules, and the source must resolve to a non-empty regular file under
 * the root. Any failed check throws IllegalArgumentException.
 */
package com.mivadex.app

import java.io.File
import java.io.IOException

/** Validates private canonical files and filenames before public publication. */
object DownloadPublicationPolicy {
    @Throws(IOException::class)
    fun source(root: File, source: String, name: String, token: String): File {
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(token))
        require(name.isNotBlank() && name != "." && name != ".." && name.length <= 240)
        require(name.none { it == '/' || it == '\\' || it.code < 32 })
        val file = File(source.removePrefix("file://")).canonicalFile
        // The root gets a trailing separator, so a sibling such as root2 cannot pass the prefix
        // test.
        require(file.path.startsWith(root.canonicalPath + File.separator) && file.isFile && file.length() > 0) {
            "Invalid private canonical file"
        }
        return file
    }
}
