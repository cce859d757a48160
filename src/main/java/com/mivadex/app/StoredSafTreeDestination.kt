/*
 * Save destination given by a tree URI string and a display name.
 */
package com.mivadex.app

internal data class StoredSafTreeDestination(
    val treeUri: String,
    override val displayName: String,
) : StoredSaveDestination
