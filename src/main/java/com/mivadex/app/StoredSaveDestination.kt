/*
 * Sealed type for save destinations, implemented by StoredMediaStoreDestination and
 * StoredSafTreeDestination.
 */
package com.mivadex.app

internal sealed interface StoredSaveDestination {
    val displayName: String
}
