/*
 * Cleans user-supplied folder and file names for save destinations, builds numbered names for
 * duplicates, and maps media kinds to standard top-level directories and MediaStore relative
 * paths. Both name sanitizers pass text through sanitizePart, so control characters never survive.
 * Folder results are joined with single slashes and have no leading or trailing slash, which is
 * the form mediaRelativePath expects.
 */
package com.mivadex.app

internal object StorageDestinationPolicy {
    private const val COLLISION_NAME_LIMIT = 150
    const val DEFAULT_FOLDER = ""

    /**
     * Backslashes count as separators, and empty, "." and ".." segments are dropped; "a\\..\\b/"
     * becomes "a/b".
     */
    fun sanitizeFolder(value: String?): String = value.orEmpty().replace('\\', '/')
        .split('/')
        .map(::sanitizePart)
        .filter { it.isNotEmpty() && it != "." && it != ".." }
        .joinToString("/")
        .take(160)
        .ifEmpty { DEFAULT_FOLDER }

    fun sanitizeDisplayName(value: String?): String = sanitizePart(value.orEmpty())
        .replace('/', '_')
        .replace('\\', '_')
        .trim()
        .take(180)
        .ifEmpty { "converted" }

    /**
     * The suffix goes before the last extension, so "clip.mp4" with 2 gives "clip (2).mp4". A
     * leading-dot name such as ".nomedia" has no extension and gives ".nomedia (2)".
     */
    fun collisionName(displayName: String, suffix: Int): String {
        if (suffix <= 0) return displayName
        val dot = displayName.lastIndexOf('.')
        val hasExtension = dot > 0 && dot < displayName.lastIndex
        val base = if (hasExtension) displayName.substring(0, dot) else displayName
        val extension = if (hasExtension) displayName.substring(dot) else ""
        return base.take(COLLISION_NAME_LIMIT) + " ($suffix)" + extension
    }

    /**
     * Matching ignores case, and unknown kinds fall back to Download.
     */
    fun mediaRoot(mediaKind: String): String = when (mediaKind.lowercase()) {
        "video" -> "Movies"
        "audio" -> "Music"
        "image" -> "Pictures"
        else -> "Download"
    }

    // MediaStore's RELATIVE_PATH for root/folder/; an empty folder is the root itself ("Music/", not
    // "Music//").
    fun mediaRelativePath(root: String, folder: String): String =
        if (folder.isEmpty()) "$root/" else "$root/$folder/"

    /**
     * Returns the text after the first colon, or an empty string when there is none;
     * "primary:Music/x" gives "Music/x".
     */
    fun documentPath(documentId: String): String =
        documentId.substringAfter(':', "").trim()

    // Drops control characters and DEL, then trims whitespace.
    private fun sanitizePart(value: String): String = buildString {
        value.forEach { ch ->
            if (ch.code >= 32 && ch != '\u007F') append(ch)
        }
    }.trim()
}
