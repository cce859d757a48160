/*
 * Describes a stored asset: whether it exists, its optional size and name.
 */
package com.mivadex.app

internal data class StoredAssetInfo(
    val exists: Boolean,
    val size: Long?,
    val displayName: String,
)
