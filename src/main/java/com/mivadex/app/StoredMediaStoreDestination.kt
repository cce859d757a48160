/*
 * Save destination given by a MediaStore volume name and a relative folder.
 */
package com.mivadex.app

internal data class StoredMediaStoreDestination(
    val volumeName: String,
    val relativeFolder: String,
    override val displayName: String,
) : StoredSaveDestination
